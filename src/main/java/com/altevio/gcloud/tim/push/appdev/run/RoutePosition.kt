/*
 * Holds one projected route point in the unit plane and its segment number.
 */
package com.altevio.gcloud.tim.push.appdev.run

data class RoutePosition(val x: Float, val y: Float, val segment: Int)
