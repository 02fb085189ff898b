package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import org.json.JSONObject

internal suspend fun submitRealname(
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  api: LinLanApiClient,
  name: MutableState<String>,
  idNumber: MutableState<String>,
  status: MutableState<JSONObject?>,
) {
  busy.value = true
  error.value = null
  // Either call failing skips the rest, and the typed name and ID number stay so the user can retry.
  runCatching {
    api.verifyRealname(name.value.trim(), idNumber.value)
    api.realnameStatus()
  }.onSuccess { json ->
    status.value = json
    name.value = ""
    idNumber.value = ""
  }.onFailure {
    error.value = it.message
  }
  busy.value = false
}
