/*
 * A recipient's id and name, plus whether it is a group.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

internal data class RunRecipient(
    val id: String,
    val name: String,
    val group: Boolean,
)
