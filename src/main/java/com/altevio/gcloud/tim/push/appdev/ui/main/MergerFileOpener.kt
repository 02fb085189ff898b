/*
 * Resolves a message's file attachment to a local path while raising the shared loading flag, then
 * sends the path to the image viewer or the generic file opener, depending on the file name. If no
 * path comes back, it shows a short toast instead.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope

class MergerFileOpener(
    private val context: Context,
    private val msg: V2TIMMessage,
    private val onOpenImage: (String) -> Unit,
    private val onOpenFile: (String, String) -> Unit,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val p = LinLanImManager.resolveFileLocal(context, msg)
        loading.value = false
        // A missing file element falls back to a fixed name, which is then treated as a non-image
        // file.
        val name = msg.fileElem?.fileName ?: "文件"
        if (!p.isNullOrBlank()) {
            if (LinLanImManager.isImageFileName(name)) {
                onOpenImage(p)
            } else {
                onOpenFile(p, name)
            }
        } else {
            Toast.makeText(context, "文件暂不可打开", Toast.LENGTH_SHORT).show()
        }
    }
}
