/*
 * Turns a flow of auth sessions into a flow of their user IDs; each collect call collects the
 * source flow again.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(
    private val sourceFlow: Flow<AuthSession>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        sourceFlow.collect(UserIdMappingCollector<AuthSession>(collector))
    }
}
