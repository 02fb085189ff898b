/*
 * Shows the messages inside a merged chat record and renders that record as a summary card. The
 * detail screen reads one message from MergerDetailBus.pending into a state holder and derives its
 * card from it. It downloads the child messages whenever the message ID changes, sorts them and
 * lists them. That state holder and a shared preview state are handed to each list item, so a tap
 * can swap in a nested record or open the full-screen media dialog at the bottom of the screen.
 * MergerChildRow draws one child message and downloads video or file content on tap before passing
 * the result to its callbacks.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton
import com.tencent.imsdk.v2.V2TIMMessage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun LinLanMergerDetailScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Seeded once from the pending message; remember keeps later changes to that holder from
    // reaching the screen. Only writes to source, which the list items receive, switch the shown
    // record.
    val source = remember { mutableStateOf(MergerDetailBus.pending) }
    var msg by source
    // Re-parsed only when the message ID changes, so the card always matches the message that the
    // effect below is loading.
    val card = remember(msg?.msgID) { msg?.let { LinLanImManager.parseMergerCard(it) } }
    // Starts true so the spinner shows before the first effect run rather than an empty list.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val previewState = remember { mutableStateOf<ChatMediaPreview?>(null) }
    var preview by previewState
    val children = remember { mutableStateListOf<V2TIMMessage>() }

    // Restarts on each new message ID and cancels the previous run. It checks in order for a
    // missing message, then a nesting depth the card marks as over its limit, and only then
    // downloads. Each early exit clears loading and sets a Chinese error text instead of fetching.
    LaunchedEffect(msg?.msgID) {
        val m = msg
        if (m == null) {
            loading = false
            error = "聊天记录不存在"
            return@LaunchedEffect
        }
        if (card?.layersOverLimit == true) {
            loading = false
            error = "聊天记录层数过多，无法查看"
            return@LaunchedEffect
        }
        loading = true
        runCatching { LinLanImManager.downloadMergerMessage(m) }
            .onSuccess { children.clear(); children.addAll(it.sortedWith(MergerTimestampComparator())); error = null }
            .onFailure { error = it.message }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(card?.title?.takeIf { it.isNotBlank() } ?: "聊天记录", maxLines = 1) },
                navigationIcon = { LinLanNavBackButton(onBack) },
            )
        },
        containerColor = Color(0xFFF2F2F7),
    ) { padding ->
        when {
            // Loading takes priority over an error and an error over the list, so an old error
            // stays hidden while a new record downloads.
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The fallback is needed because a delegated local such as error cannot be
                // smart-cast after the null check.
                Text(error ?: "", color = Color.Gray)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy keys must be unique. A message without an ID falls back to its hash code as
                // the key. Nested chat records replace the current source in place.
                items(
                    count = children.size,
                    key = { i -> children[i].msgID ?: children[i].hashCode().toString() },
                    contentType = MergerItemContentType({ it.elemType }, children),
                ) { i -> MergerItemContent(children, context, previewState, source)(this, i) }
            }
        }
    }

    // The dialog appears whenever a list item sets the shared preview state and closes by writing
    // null back to it.
    preview?.let { p ->
        MergerMediaPreviewDialog(preview = p, onDismiss = { preview = null })
    }
}

@Composable
internal fun MergerChildRow(
    message: V2TIMMessage,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onOpenFile: (String, String) -> Unit,
    onOpenMerger: (V2TIMMessage) -> Unit,
) {
    // The context is needed by the download calls and toasts below, and the scope ties their
    // coroutines to this row's composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fallback makes the name never blank, so the avatar initial taken from it is never empty.
    val name = LinLanImManager.displayNameOfMessage(message).ifBlank { "用户" }
    val preview = LinLanImManager.messagePreview(message)
    // Timestamps are in seconds and Date needs milliseconds; for example, 90 becomes 90000. The
    // formatted text is remembered per timestamp so the formatter is not rebuilt on every
    // recomposition.
    val time = remember(message.timestamp) {
        SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
            .format(Date(message.timestamp * 1000L))
    }
    // Keyed by message ID so a row that is reused for a different message starts without a
    // spinner.
    var loading by remember(message.msgID) { mutableStateOf(false) }
    // Only image, video, file and merged-record messages get a click handler and ripple; every
    // other type is display-only.
    val clickable = when (message.elemType) {
        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE,
        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO,
        V2TIMMessage.V2TIM_ELEM_TYPE_FILE,
        V2TIMMessage.V2TIM_ELEM_TYPE_MERGER,
        -> true
        else -> false
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .then(
                if (!clickable) Modifier else Modifier.clickable {
                    when (message.elemType) {
                        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                            // For opening, the two-argument URL lookup is tried first and the
                            // one-argument lookup is the fallback. The thumbnail further down uses
                            // the reverse order.
                            val url = LinLanImManager.imageUrlOf(message, true) ?: LinLanImManager.imageUrlOf(message)
                            if (!url.isNullOrBlank()) onOpenImage(url)
                        }
                        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                            // The loading flag blocks a second download while one is running. It
                            // also drives the spinner on the video tile and the caption on the
                            // file row.
                            if (!loading) {
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        LinLanImManager.downloadVideoMessage(context, message)
                                    }.onSuccess { video ->
                                        onOpenVideo(video.localPath.ifBlank { video.url })
                                    }.onFailure { e ->
                                        // A download cancelled with the row stops without a toast.
                                        if (e is CancellationException) throw e
                                        // The toast uses the exception's message, or a fixed
                                        // Chinese fallback when the message is null.
                                        Toast.makeText(context, e.message ?: "视频下载失败", Toast.LENGTH_SHORT).show()
                                    }
                                    // The reset runs after both success and ordinary failure. It
                                    // is skipped only when a cancellation is rethrown and ends the
                                    // coroutine early.
                                    loading = false
                                }
                            }
                        }
                        V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
                            if (!loading) {
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        LinLanImManager.downloadFileMessage(context, message)
                                    }.onSuccess { ref ->
                                        val path = ref.localPath.ifBlank { ref.url }
                                        // A downloaded file whose name passes the image check
                                        // opens in the image viewer. Any other file goes to the
                                        // file callback with its name.
                                        if (LinLanImManager.isImageFileName(ref.fileName)) {
                                            onOpenImage(path)
                                        } else {
                                            onOpenFile(path, ref.fileName)
                                        }
                                    }.onFailure { e ->
                                        if (e is CancellationException) throw e
                                        Toast.makeText(context, e.message ?: "文件下载失败", Toast.LENGTH_SHORT).show()
                                    }
                                    loading = false
                                }
                            }
                        }
                        // Nested records are not downloaded here; the caller decides how to open
                        // them.
                        V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> onOpenMerger(message)
                    }
                }
            )
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFD0E8FF)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the sender's face image when a URL exists, and otherwise the first
            // character of the display name.
            val face = message.faceUrl
            if (!face.isNullOrBlank()) {
                AsyncImage(
                    model = face,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(name.take(1), color = Color(0xFF007AFF), fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets the text column take the width left after the avatar, and the name's
        // weight pushes the time to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(time, color = Color(0xFF8E8E93), fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            when (message.elemType) {
                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                    val thumb = LinLanImManager.imageUrlOf(message) ?: LinLanImManager.imageUrlOf(message, true)
                    // When neither URL lookup yields anything, the row shows the text preview
                    // instead of an empty image.
                    if (!thumb.isNullOrBlank()) {
                        AsyncImage(
                            model = thumb,
                            contentDescription = "图片",
                            modifier = Modifier
                                .widthIn(max = 180.dp)
                                .heightIn(max = 180.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Text(preview, color = Color(0xFF333333), fontSize = 15.sp)
                    }
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                    // The video tile is a fixed dark placeholder with a play icon and no
                    // thumbnail; the spinner is drawn on top of it during a download.
                    Box(
                        modifier = Modifier
                            .width(140.dp)
                            .height(180.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF333333)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(36.dp))
                        if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    }
                }
                V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = Color(0xFF007AFF), modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                message.fileElem?.fileName ?: "文件",
                                color = Color(0xFF333333),
                                fontSize = 15.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(if (loading) "加载中…" else "点击查看", color = Color(0xFF8E8E93), fontSize = 12.sp)
                        }
                    }
                }
                else -> Text(preview, color = Color(0xFF333333), fontSize = 15.sp)
            }
        }
    }
}

/**
 * Draws a merged record as a bubble between 180 and 240 dp wide, with the title on up to two lines
 * and at most four abstract lines of one line each. The bubble is clickable only when onClick is
 * given. The clip comes before the background so the white fill keeps the rounded corners, and the
 * click comes before the padding so the whole bubble responds to taps.
 */
@Composable
fun MergerMessageCard(
    title: String,
    abstracts: List<String>,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .widthIn(min = 180.dp, max = 240.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFDDDDDD), RoundedCornerShape(10.dp))
            .background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            title,
            color = Color(0xFF111111),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        abstracts.take(4).forEach { line ->
            Text(
                line,
                color = Color(0xFF8E8E93),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFE5E5EA))
        Text("聊天记录", color = Color(0xFF8E8E93), fontSize = 12.sp)
    }
}

/**
 * Platform default width is turned off so the black backdrop fills the screen. A tap anywhere on
 * it, or a system dismiss request, calls onDismiss.
 */
@Composable
private fun MergerMediaPreviewDialog(
    preview: ChatMediaPreview,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.TopStart,
        ) {
            when (preview) {
                is ChatMediaPreview.Image -> AsyncImage(
                    model = preview.model,
                    contentDescription = "图片预览",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
                is ChatMediaPreview.Video -> {
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // Anything starting with "http", including https, is loaded as a
                                // URI, and everything else is treated as a local file path. This
                                // matches the local-path-or-URL value passed on after a download.
                                if (preview.pathOrUrl.startsWith("http")) {
                                    setVideoURI(Uri.parse(preview.pathOrUrl))
                                } else {
                                    setVideoPath(preview.pathOrUrl)
                                }
                                // Playback starts once the video is prepared and plays a single
                                // time without looping.
                                setOnPreparedListener { it.isLooping = false; start() }
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                            .align(Alignment.Center),
                    )
                }
            }
        }
    }
}
