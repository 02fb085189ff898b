/*
 * Resolves an image to a usable path. While the image downloads into out, progress is reported
 * through LinLanImManager.downloadPercent. Success resumes the coroutine with out's absolute path.
 * Failure resumes it with the image's own remote URL.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMImageElem
import kotlinx.coroutines.CancellableContinuation
import java.io.File
import kotlin.coroutines.resume

internal class ResolveImageLocalDownloadCallback(
    private val onProgress: (Int) -> Unit,
    private val cont: CancellableContinuation<String?>,
    private val out: File,
    private val image: V2TIMImageElem.V2TIMImage,
) : V2TIMDownloadCallback {
    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
        onProgress.invoke(LinLanImManager.downloadPercent(progressInfo))
    }

    override fun onSuccess() {
        // This sends 100 on completion, whatever percent the last progress event gave.
        onProgress.invoke(100)
        if (cont.isActive) {
            cont.resume(out.absolutePath)
        }
    }

    override fun onError(code: Int, desc: String?) {
        // Fall back to the remote URL when the download fails.
        if (cont.isActive) {
            // Unlike the file, sound and video callbacks, no second SDK call is made here: the URL
            // is read straight from the image and may be null.
            cont.resume(image.url)
        }
    }
}
