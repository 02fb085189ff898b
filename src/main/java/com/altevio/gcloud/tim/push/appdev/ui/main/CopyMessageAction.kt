/*
 * Callback that copies the message's text, as given by LinLanImManager.copyableText, through the
 * context's copyText extension, shows a short toast, and then clears the shared menu message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

internal class CopyMessageAction(
    private val context: Context,
    private val msg: V2TIMMessage,
    private val menuMsg: MutableState<V2TIMMessage?>,
) : Function0<Unit> {
    override fun invoke() {
        context.copyText(LinLanImManager.copyableText(msg))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
        // The menu state is cleared only after the copy and the toast have run.
        menuMsg.value = null
    }
}
