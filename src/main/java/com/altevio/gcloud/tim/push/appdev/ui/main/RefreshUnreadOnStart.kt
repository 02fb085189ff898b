/*
 * Delegates the start-up unread refresh to refreshUnread with the same scope and counter.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope

internal fun refreshUnreadOnStart(scope: CoroutineScope, totalUnread: MutableLongState) {
    refreshUnread(scope, totalUnread)
}
