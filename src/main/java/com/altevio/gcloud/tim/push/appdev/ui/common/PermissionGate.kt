/*
 * Shows an explanation dialog before a user action and runs that action only once the listed
 * runtime permissions are held. The returned lambda only raises a dialog flag. Confirming the
 * dialog checks which permissions are still missing, then either runs the action directly or asks
 * the system for the missing ones through a result launcher. The launcher callback then runs the
 * stored action, shows a short toast, or opens a second dialog that links to the app's system
 * settings page. The four picker helpers pass no permissions, so they only get the dialog; the
 * call helper asks for the microphone and, optionally, the camera.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Walks the baseContext chain until it finds an Activity, and returns null if the chain ends
 * without one.
 */
private fun findActivity(context: Context): Activity? {
    var ctx: Context? = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * 通用动作前的权限解释 + 申请：点击触发时，先弹一个用 [rationale] 说明"为什么需要该权限"
 * 的弹窗；用户确认后，若存在未授权的 [permissions]，再真正向系统发起申请，授权成功后执行
 * [onGranted]；已全部授权则直接执行 [onGranted]。被系统永久拒绝时弹窗引导去系统设置。
 * [permissions] 传 emptyList() 可只做"动作前说明"而不申请权限（如经由系统选择器的相册/文件选择）。
 */
@Composable
fun rememberExplainedPermissionAction(
    permissions: List<String>,
    rationale: String,
    onGranted: () -> Unit
): () -> Unit {
    val context = LocalContext.current
    var showRationale by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // 申请权限期间待执行的动作；为 null 时走 onGranted。
    var afterGrant by remember { mutableStateOf<(() -> Unit)?>(null) }

    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (permissions.isEmpty() || permissions.all {
                // Only permissions that were missing at confirm time are launched, so the others
                // are absent from the result. The checkSelfPermission fallback counts those absent
                // ones as granted.
                result[it] == true || ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            (afterGrant ?: onGranted).invoke()
        } else {
            // 任一权限被拒且系统不再提示时，视为永久拒绝
            val deniedPermanently = findActivity(context)?.let { activity ->
                permissions.any {
                    // A permission that was not part of this request has a null result and never
                    // counts here. If no Activity can be found, the denial is treated as temporary
                    // and only the toast is shown.
                    result[it] == false && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                }
            } ?: false
            if (deniedPermanently) {
                showSettings = true
            } else {
                Toast.makeText(context, "未授权将无法使用该功能", Toast.LENGTH_SHORT).show()
            }
        }
        // Cleared after every result, so a later result cannot run an action that was stored for
        // an earlier click.
        afterGrant = null
    }

    if (showRationale) {
        AlertDialog(
            onDismissRequest = { showRationale = false },
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    val notGranted = permissions.filter {
                        // With an empty permission list this filter is empty, so confirming runs
                        // onGranted at once and the system prompt never appears.
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (notGranted.isEmpty()) {
                        onGranted()
                    } else {
                        // Stores the action captured at confirm time, and the launcher callback
                        // runs it once the request succeeds.
                        afterGrant = onGranted
                        launcher.launch(notGranted.toTypedArray())
                    }
                }) { Text("授权") }
            },
            dismissButton = { TextButton(onClick = { showRationale = false }) { Text("暂不") } },
            title = { Text("权限使用说明") },
            text = { Text(rationale) }
        )
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = {
                    showSettings = false
                    runCatching {
                        // Any failure to start the settings screen is discarded; the dialog has
                        // already closed by then.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    }
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text("取消") } },
            title = { Text("权限已被拒绝") },
            text = { Text("请在系统设置中为应用开启相关权限后再试。") }
        )
    }

    // Keyed on structural list equality, so a newly built but equal list still returns the same
    // lambda. The dialog appears on the next recomposition after the flag is set.
    return remember(permissions, rationale) { { showRationale = true } }
}

// ---- 具体功能的解释文案 ----

@Composable
fun rememberAlbumImageAction(onGranted: () -> Unit): () -> Unit = rememberExplainedPermissionAction(
    emptyList(),
    "青柠将打开系统图片选择器，用于选择聊天中发送的图片或设置个人、群聊头像。应用只读取您主动选择的图片；选择完成后，该图片将用于发送或上传头像。无需授权访问全部照片，取消选择不会影响文字聊天等其他功能。",
    onGranted
)

/**
 * Passes no permissions, so only the explanation dialog is shown before the action runs.
 */
@Composable
fun rememberAlbumVideoAction(onGranted: () -> Unit): () -> Unit = rememberExplainedPermissionAction(
    emptyList(),
    "青柠将打开系统视频选择器，用于选择并发送聊天视频。应用只读取您主动选择的视频及生成发送所需的封面，选择完成后将发送给当前聊天对象。无需授权访问全部照片和视频，取消选择不会影响其他聊天功能。",
    onGranted
)

@Composable
fun rememberAlbumAudioAction(onGranted: () -> Unit): () -> Unit = rememberExplainedPermissionAction(
    emptyList(),
    "青柠将打开系统文件选择器，用于选择并发送音频文件。应用只读取您主动选择的文件，取消选择不会影响文字聊天等其他功能。",
    onGranted
)

@Composable
fun rememberFilePickAction(onGranted: () -> Unit): () -> Unit = rememberExplainedPermissionAction(
    emptyList(),
    "青柠将打开系统文件选择器，用于选择并发送聊天文件。应用只读取您主动选择的文件，选择完成后将发送给当前聊天对象。取消选择不会影响其他聊天功能。",
    onGranted
)

@Composable
fun rememberCallPermissionAction(needCamera: Boolean, onGranted: () -> Unit): () -> Unit =
    rememberExplainedPermissionAction(
        buildList {
            // With needCamera false the request is [RECORD_AUDIO]; with true it is [RECORD_AUDIO,
            // CAMERA]. If the microphone is already granted, only CAMERA is launched.
            add(Manifest.permission.RECORD_AUDIO)
            if (needCamera) add(Manifest.permission.CAMERA)
        },
        if (needCamera)
            "青柠需要使用相机和麦克风，在视频通话中采集并向通话对方传输您的画面和声音。相机用于视频画面，麦克风用于通话声音。拒绝相应权限后，将无法正常进行视频通话，但不影响文字聊天和浏览消息。您可随时在系统设置中管理这些权限。"
        else
            "青柠需要使用麦克风，在您主动录制聊天语音时采集声音并发送语音消息，以及在语音或视频通话时向通话对方传输声音。拒绝授权后，将无法录制语音消息或使用需要麦克风的通话功能，但不影响文字聊天和浏览消息。您可随时在系统设置中管理麦克风权限。",
        onGranted
    )
