/*
 * Shows a title bar with a back button over a full-size WebView that loads the given URL. A
 * loading flag is shared between the WebView's client and a centered spinner drawn on top of the
 * page.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton

/** Shows one legal document in a WebView under a title bar; the spinner stays until the page loads. */
@Composable
fun LinLanLegalWebScreen(title: String, url: String, onBack: () -> Unit) {
    // Keyed on url, so a different URL starts from true again instead of carrying the old flag.
    val loading = remember(url) { mutableStateOf(true) }
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { LinLanNavBackButton(onBack) }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The factory runs only when the view is created; with no update block, loadUrl is
            // called once per WebView.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Set before loadUrl so the client receives this load's callbacks.
                        webViewClient = LegalWebViewClient(loading)
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}
