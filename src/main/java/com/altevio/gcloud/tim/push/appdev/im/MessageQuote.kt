/*
 * Pairs a quoted message's id with the single text line shown for the quote.
 */
package com.altevio.gcloud.tim.push.appdev.im

data class MessageQuote(
    val quotedMsgId: String,
    val displayLine: String,
)
