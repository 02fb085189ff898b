/*
 * Holds one shared instance each of the session store, API client, auth repository, pinned message
 * store and app preferences for the whole process. init builds them from the application context
 * and passes the same session store to both the API client and the auth repository. The getters
 * hand out those instances, and calling any getter before init throws
 * UninitializedPropertyAccessException from its lateinit field.
 */
package com.altevio.gcloud.tim.push.appdev

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanSessionStore
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

object LinLanAppContainer {
    private lateinit var appPrefsInstance: LinLanAppPrefs
    private lateinit var apiClientInstance: LinLanApiClient
    private lateinit var authRepositoryInstance: LinLanAuthRepository
    private lateinit var pinnedMessageStoreInstance: LinLanPinnedMessageStore
    private lateinit var sessionStoreInstance: LinLanSessionStore
    fun init(context: Context) {
        // The guard checks only the auth repository, so a repeat call, such as the one in
        // MainActivity, keeps the first instances.
        if (::authRepositoryInstance.isInitialized) return
        val appContext = context.applicationContext
        // The session store is built first because the next two constructors take it.
        sessionStoreInstance = LinLanSessionStore(appContext)
        apiClientInstance = LinLanApiClient(sessionStoreInstance)
        authRepositoryInstance = LinLanAuthRepository(appContext, sessionStoreInstance, apiClientInstance)
        pinnedMessageStoreInstance = LinLanPinnedMessageStore(appContext)
        appPrefsInstance = LinLanAppPrefs(appContext)
    }

    fun authRepository(): LinLanAuthRepository = authRepositoryInstance
    fun apiClient(): LinLanApiClient = apiClientInstance
    fun sessionStore(): LinLanSessionStore = sessionStoreInstance
    fun pinnedMessageStore(): LinLanPinnedMessageStore = pinnedMessageStoreInstance
    fun appPrefs(): LinLanAppPrefs = appPrefsInstance
}
