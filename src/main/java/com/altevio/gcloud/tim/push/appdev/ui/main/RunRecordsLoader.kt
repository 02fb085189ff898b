/*
 * Loads the stored run sessions for the owner currently held in Compose state, through
 * RunRecords.list.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.run.RunRecords
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import kotlinx.coroutines.CoroutineScope

internal class RunRecordsLoader(
    private val context: Context,
    private val owner: MutableState<String>,
) {
    /**
     * owner.value is read on each call rather than at construction, so a changed owner takes
     * effect on the next load.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<RunSession> = RunRecords.list(context, owner.value)
}
