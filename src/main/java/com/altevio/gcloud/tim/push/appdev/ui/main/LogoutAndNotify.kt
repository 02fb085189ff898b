/*
 * Logs out via the auth repository, then calls onLogout; a logout exception skips the callback.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer

internal suspend fun logoutAndNotify(onLogout: () -> Unit) {
    LinLanAppContainer.authRepository().logout()
    onLogout()
}
