/*
 * A key function that returns null for every item it is given.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

object LinLanCreateGroupNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null

}
