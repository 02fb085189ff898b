/*
 * A Compose screen that searches one conversation's messages by keyword and lists the hits. Each
 * edit to the keyword restarts a LaunchedEffect, which calls the local search function to start
 * over. That function cancels the running job, waits briefly, then asks
 * LinLanImManager.searchMessages for a page and merges it into the shared results list. Cursor,
 * page index, source flag and hasMore persist between calls, so the footer row can fetch the next
 * page. A when block then picks a hint, spinner, error, empty notice or the result list, and
 * tapping a row hands its message to onResult.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.tencent.imsdk.v2.V2TIMMessage
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LinLanChatSearchScreen(
    conversationId: String,
    onBack: () -> Unit,
    onResult: (V2TIMMessage) -> Unit
) {
    // Decoded once per distinct input: URLDecoder turns a plus sign into a space and throws on a
    // malformed percent sequence.
    val decodedConversationId = remember(conversationId) {
        URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name())
    }
    var keyword by remember { mutableStateOf("") }
    val results = remember { mutableStateListOf<V2TIMMessage>() }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // nextCursor, pageIndex and fromCloud describe where the last successful page ended. They
    // change only on success, so a failed load-more asks for the same page again.
    var nextCursor by remember { mutableStateOf("") }
    var pageIndex by remember { mutableStateOf(0) }
    var fromCloud by remember { mutableStateOf(true) }
    var hasMore by remember { mutableStateOf(false) }
    // Holds the most recent search so the next call can cancel it; this cancellation is what makes
    // the debounce work.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // First locale of the current configuration, used for the time stamps in the rows.
    val locale = LocalConfiguration.current.locales[0]

    // reset = true starts a new query from page 0; reset = false appends the page after the last
    // one loaded.
    fun search(reset: Boolean) {
        val text = keyword.trim()
        searchJob?.cancel()
        // A blank query launches nothing and just clears the list, the error and the spinner. The
        // stale cursor is harmless because the next reset ignores it.
        if (text.isEmpty()) {
            results.clear()
            error = null
            loading = false
            hasMore = false
            return
        }
        searchJob = scope.launch {
            // Debounce typing before a fresh search
            if (reset) delay(280)
            loading = true
            error = null
            // A fresh search sends an empty cursor, page 0 and forces the cloud. Load-more sends
            // the stored cursor, pageIndex + 1 (after page 2 it asks for 3) and the source the
            // previous page reported.
            val cursor = if (reset) "" else nextCursor
            val index = if (reset) 0 else pageIndex + 1
            runCatching {
                LinLanImManager.searchMessages(
                    conversationId = decodedConversationId,
                    keyword = text,
                    cursor = cursor,
                    pageIndex = index,
                    searchFromCloud = if (reset) true else fromCloud
                )
            }.onSuccess { page ->
                if (reset) results.clear()
                // Skip messages already listed, matched by non-blank message id
                val existing = results.mapNotNull { it.msgID }.toHashSet()
                // A message is dropped only if its id is non-blank and already listed. Messages
                // with null or blank ids are always appended. For example, listed ids {a, b} and
                // an incoming a, c, null add c and the null-id message.
                results.addAll(page.messages.filterNot { it.msgID?.isNotBlank() == true && existing.contains(it.msgID) })
                nextCursor = page.nextCursor
                pageIndex = index
                fromCloud = page.fromCloud
                hasMore = page.hasMore
            }.onFailure {
                // A search cancelled by a newer one stops here, leaving the state to that one.
                if (it is CancellationException) throw it
                // A failed fresh search clears the previous keyword's hits. A failed load-more
                // keeps the rows, so its error stays hidden because the error branch needs an
                // empty list.
                if (reset) results.clear()
                error = it.message ?: "搜索失败"
            }
            // Not reached when the job is cancelled, including during the delay, which throws
            // outside runCatching; the newer search sets loading itself.
            loading = false
        }
    }

    // The search runs in the screen's own scope, not the effect's, so the effect ends at once and
    // old searches stop only through searchJob.cancel.
    LaunchedEffect(keyword) { search(reset = true) }

    Column(
        Modifier.fillMaxSize().background(Color(0xFFF5F7F6)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = backIcon)
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF0F3F2))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Search, null, tint = Color(0xFF8A918F), modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                BasicTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (keyword.isEmpty()) {
                            Text("搜索聊天记录", color = Color(0xFF8A918F))
                        }
                        inner()
                    }
                )
            }
            Spacer(Modifier.width(8.dp))
        }

        when {
            // Order matters: the full-screen spinner and error appear only while the list is
            // empty. Once rows exist, progress moves to the footer.
            keyword.isBlank() -> SearchEmpty("输入关键词搜索文本、文件名等消息")
            loading && results.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = LinLanAccent)
            }
            error != null && results.isEmpty() -> SearchEmpty(error.orEmpty())
            results.isEmpty() -> SearchEmpty("没有找到相关聊天记录")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows without a msgID are keyed by seq and timestamp, because LazyColumn needs a
                // key for each item.
                items(results.size, key = { index ->
                    val message = results[index]
                    message.msgID ?: "${message.seq}_${message.timestamp}"
                }) { index ->
                    val message = results[index]
                    SearchResultItem(message, onResult, locale)
                }
                // The footer also shows while loading, so a load-more in progress shows a spinner
                // below the existing rows.
                if (hasMore || loading) {
                    item(key = "more") {
                        Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = LinLanAccent,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // Load-more calls search without reset, so it skips the delay and
                                // keeps the current rows.
                                TextButton(onClick = { search(reset = false) }, content = loadMoreLabel)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centers grey text in the remaining space; used for the hint, the error and the no-results
 * notice.
 */
@Composable
private fun SearchEmpty(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Color(0xFF8A918F), fontSize = 14.sp)
    }
}

/** One hit: sender and time, then the message's line; a tap hands the message to onResult. */
@Composable
internal fun SearchResultItem(message: V2TIMMessage, onResult: (V2TIMMessage) -> Unit, locale: Locale) {
    // The timestamp is in seconds, so it is multiplied by 1000L to get Date milliseconds. The
    // pattern has no year, and the result is remembered until the timestamp or locale changes.
    val time = remember(message.timestamp, locale) { SimpleDateFormat("MM-dd HH:mm", locale).format(Date(message.timestamp * 1000L)) }
    // The click action is remembered per message and onResult, so recomposition does not rebuild
    // it.
    Column(
        Modifier.fillMaxWidth().background(Color.White)
            .clickable(onClick = remember(message, onResult) { ChatSearchResultClick(onResult, message) })
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LinLanImManager.displayNameOfMessage(message), Modifier.weight(1f), color = LinLanAccent, fontSize = 13.sp)
            Text(time, color = Color(0xFF8A918F), fontSize = 12.sp)
        }
        // The preview is capped at two lines so long messages keep rows short.
        Text(LinLanImManager.messagePreview(message), fontSize = 15.sp, maxLines = 2)
    }
}
