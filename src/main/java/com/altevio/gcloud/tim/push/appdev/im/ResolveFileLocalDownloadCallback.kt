/*
 * Resolves a file element to a usable path. While the file downloads into out, progress is
 * reported as a percent from LinLanImManager.downloadPercent. On success the coroutine gets out's
 * absolute path. On failure it gets the element's remote URL through FileUrlFallbackCallback, or
 * null if that lookup also fails.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMFileElem
import kotlinx.coroutines.CancellableContinuation
import java.io.File
import kotlin.coroutines.resume

internal class ResolveFileLocalDownloadCallback(
    private val onProgress: (Int) -> Unit,
    private val cont: CancellableContinuation<String?>,
    private val out: File,
    private val elem: V2TIMFileElem,
) : V2TIMDownloadCallback {
    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
        onProgress.invoke(LinLanImManager.downloadPercent(progressInfo))
    }

    override fun onSuccess() {
        // This forces a final 100 even if the last progress event reported less.
        onProgress.invoke(100)
        if (cont.isActive) {
            cont.resume(out.absolutePath)
        }
    }

    /**
     * There is no isActive check here because FileUrlFallbackCallback performs it when the URL
     * lookup returns.
     */
    override fun onError(code: Int, desc: String?) {
        // Fall back to the remote URL when the download fails.
        elem.getUrl(FileUrlFallbackCallback(cont))
    }
}
