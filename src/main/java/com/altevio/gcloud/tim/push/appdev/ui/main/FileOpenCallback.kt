/*
 * Wraps a Context so that a (path, name) callback passes both, with that Context, to
 * openPathWithChooser.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

/**
 * 文件打开回调类。
 */
internal class FileOpenCallback(
    private val context: Context
) : (String, String) -> Unit {
    override fun invoke(path: String, name: String) {
        openPathWithChooser(context, path, name)
    }
}
