/*
 * A function object that returns null for any argument, whatever the input.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

object ForwardTargetNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
