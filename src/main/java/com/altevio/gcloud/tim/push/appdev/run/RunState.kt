package com.altevio.gcloud.tim.push.appdev.run

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The run in progress, shared by RunTrackingService (which writes it) and the screens. */
object RunState {
    val mutableSession = MutableStateFlow(RunSession())
    val session: StateFlow<RunSession> = mutableSession.asStateFlow()
}
