/*
 * Downstream half of UserIdFlow: receives each AuthSession and re-emits only its userId, dropping
 * every other field.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import kotlinx.coroutines.flow.FlowCollector

class UserIdMappingCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<AuthSession> {
    override suspend fun emit(value: AuthSession) {
        downstream.emit(value.userId)
    }
}
