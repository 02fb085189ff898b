/*
 * Single activity that initializes the container, makes sure notification channels exist, routes
 * any notification tap carried in its intent, and then shows the Compose App UI. Taps that arrive
 * while it is already running come through onNewIntent and take the same routing path. The
 * notification permission is requested only after privacy has been accepted.
 */
package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.altevio.gcloud.tim.push.appdev.notify.LinLanLocalNotifyHelper
import com.altevio.gcloud.tim.push.appdev.notify.LinLanNotifyRouter

class MainActivity : ComponentActivity() {

    /**
     * Registered at construction, as the result API requires, and the empty callback means the
     * outcome is not acted on.
     */
    private val notifyPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This repeats the init done in LinLanApp, and the container's guard turns this second
        // call into a no-op.
        LinLanAppContainer.init(applicationContext)
        LinLanLocalNotifyHelper.ensureChannels(applicationContext)
        handleNotifyIntent(intent)
        if (LinLanAppContainer.appPrefs().privacyAccepted) {
            maybeRequestNotifyPermission()
        }

        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest notification intent.
        setIntent(intent)
        handleNotifyIntent(intent)
    }

    private fun handleNotifyIntent(intent: android.content.Intent?) {
        if (intent == null) return
        // A call flag wins, so chat extras in the same intent are not read.
        if (intent.getBooleanExtra(LinLanLocalNotifyHelper.EXTRA_IS_CALL, false)) {
            LinLanNotifyRouter.offerCall()
            return
        }
        val peerId = intent.getStringExtra(LinLanLocalNotifyHelper.EXTRA_PEER_ID).orEmpty()
        if (peerId.isNotBlank()) {
            LinLanNotifyRouter.offerChat(
                peerId = peerId,
                isGroup = intent.getBooleanExtra(LinLanLocalNotifyHelper.EXTRA_IS_GROUP, false),
                title = intent.getStringExtra(LinLanLocalNotifyHelper.EXTRA_TITLE).orEmpty().ifBlank { peerId }
            )
            // Dropping the peer id stops a later pass over this same intent object from offering
            // the chat again, although the call flag is left in place.
            intent.removeExtra(LinLanLocalNotifyHelper.EXTRA_PEER_ID)
        }
    }

    private fun maybeRequestNotifyPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
