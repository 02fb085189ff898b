/*
 * Renders one row of a lazy recipient list as a single-choice entry. Tapping either the row or its
 * radio button writes that recipient into the shared target state. Both controls are disabled
 * while busy is true. Every list entry must be a RunRecipient.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class RunShareItemContent(
    private val items: List<Any?>,
    private val busy: MutableState<Boolean>,
    private val target: MutableState<RunRecipient?>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Casting throws ClassCastException if the entry at index is not a RunRecipient.
        val item = items[index] as RunRecipient
        // Equality with the shared target decides which button is checked; a null target checks
        // none.
        val selected = target.value == item
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy.value) { target.value = item }
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            RadioButton(
                selected = selected,
                onClick = { target.value = item },
                enabled = !busy.value
            )
            // The prefix follows the group flag, so a group named Team shows 群聊 · Team.
            val label = (if (item.group) "群聊 · " else "好友 · ") + item.name
            Text(label, Modifier.padding(top = 12.dp), maxLines = 2)
        }
    }
}
