/*
 * Click handler that opens the message menu by storing its message in menuMsg.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 非多选模式下，将当前消息设为打开菜单的消息。
 */
internal class MenuMessageSelectAction(
    private val msg: V2TIMMessage,
    private val multiSelectMode: MutableState<Boolean>,
    private val menuMsg: MutableState<V2TIMMessage?>,
) : () -> Unit {
    override fun invoke() {
        // While multi-select mode is on, the click does nothing, so tapping messages there never
        // opens the menu.
        if (!multiSelectMode.value) {
            menuMsg.value = msg
        }
    }
}
