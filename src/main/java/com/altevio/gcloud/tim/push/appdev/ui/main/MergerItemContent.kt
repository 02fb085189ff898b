/*
 * Renders one row of a merged-message list by index and wires its callbacks into MergerChildRow.
 * Images and videos set the shared preview state. Files open through a chooser. A nested merged
 * message is stored in MergerDetailBus and in source so a detail view can reach it.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.tencent.imsdk.v2.V2TIMMessage

class MergerItemContent(
    private val items: List<V2TIMMessage>,
    private val context: Context,
    private val mediaPreview: MutableState<ChatMediaPreview?>,
    private val source: MutableState<V2TIMMessage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The callbacks are remembered so they keep the same instances across recompositions.
        val rowImage = remember { { p: String -> mediaPreview.value = ChatMediaPreview.Image(p) } }
        val rowVideo = remember { { p: String -> mediaPreview.value = ChatMediaPreview.Video(p) } }
        val rowFile = remember(context) {
            { p: String, n: String -> openPathWithChooser(context, p, n) }
        }
        val openSource =
            remember {
                {
                    mergerMessage: V2TIMMessage ->
                    MergerDetailBus.pending = mergerMessage
                    source.value = mergerMessage
                    Unit
                }
            }
        MergerChildRow(
            m,
            rowImage,
            rowVideo,
            rowFile,
            openSource,
        )
    }
}
