/*
 * An exception holding an error message and a flag that marks authentication failures.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

class ApiException(
    message: String,
    val unauthorized: Boolean = false
) : Exception(message)
