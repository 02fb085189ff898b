package com.altevio.gcloud.tim.push.appdev.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for "auth_session".
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_session")
