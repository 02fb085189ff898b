/*
 * Works as a no-argument callback that appends the catalog item's tag to the end of the shared
 * input text state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog

internal class EmojiInsertAction(
    private val item: LinLanEmojiCatalog.Item,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        input.value += item.tag
    }
}
