/*
 * A key function that returns null for every value passed in.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

private object RunPlanItemNoKey : (Any) -> Any? {
    override fun invoke(value: Any) = null
}
