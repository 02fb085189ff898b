/*
 * Renders the add-friend button text, choosing between two fixed labels by whether the search
 * result allows adding the user.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult

private class AddFriendLabel(private val user: SearchUserResult) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (user.canAddFriend) "添加" else "不可添加")
    }
}
