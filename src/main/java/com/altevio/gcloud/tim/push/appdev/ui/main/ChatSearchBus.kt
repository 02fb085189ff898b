/*
 * Holds one selected message id, tagged with its conversation, until that conversation consumes it
 * once.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

object ChatSearchBus {
    @Volatile private var selected: Pair<String, String>? = null

    fun select(conversationId: String, messageId: String) {
        selected = conversationId to messageId
    }

    fun consume(conversationId: String): String? {
        val s = selected ?: return null
        // A call from another conversation leaves the selection pending.
        if (s.first != conversationId) return null
        selected = null
        return s.second
    }
}
