/*
 * Clears a Compose loading flag when the WebView reports that a page has finished.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class LegalWebViewClient(
    private val loading: MutableState<Boolean>,
) : WebViewClient() {
    /**
     * Any finished page clears the flag, whatever its URL.
     */
    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        loading.value = false
    }
}
