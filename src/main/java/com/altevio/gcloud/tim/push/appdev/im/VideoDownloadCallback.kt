/*
 * Resolves a video element to a usable path. Download progress is forwarded as a percent from
 * LinLanImManager.downloadPercent. Success resumes the coroutine with out's absolute path. Failure
 * asks the element for its remote video URL through VideoUrlFallbackCallback, which yields null if
 * that lookup fails.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMVideoElem
import kotlinx.coroutines.CancellableContinuation
import java.io.File
import kotlin.coroutines.resume

internal class VideoDownloadCallback(
    private val onProgress: (Int) -> Unit,
    private val cont: CancellableContinuation<String?>,
    private val out: File,
    private val elem: V2TIMVideoElem,
) : V2TIMDownloadCallback {
    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
        onProgress.invoke(LinLanImManager.downloadPercent(progressInfo))
    }

    override fun onSuccess() {
        // This sends a final 100 on completion, whatever the last progress event reported.
        onProgress.invoke(100)
        if (cont.isActive) {
            cont.resume(out.absolutePath)
        }
    }

    /**
     * VideoUrlFallbackCallback does the isActive check and the resume once the URL lookup returns.
     */
    override fun onError(code: Int, desc: String?) {
        // Fall back to the remote video URL when the download fails.
        elem.getVideoUrl(VideoUrlFallbackCallback(cont))
    }
}
