/*
 * Sets up the app's Material 3 light colour scheme from the LinLan palette and shows the
 * navigation host inside it, so every screen reads its colours from MaterialTheme.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.altevio.gcloud.tim.push.appdev.ui.navigation.LinLanAppNavHost
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanCanvas
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanDanger
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInk
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanSurface

/** The app's root composable: the LinLan colours over Material 3, then the navigation graph. */
@Composable
fun App() {
    // Both text-on colours use LinLanInk; any role not set here keeps the default from
    // lightColorScheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = LinLanAccent,
            background = LinLanCanvas,
            surface = LinLanSurface,
            onBackground = LinLanInk,
            onSurface = LinLanInk,
            error = LinLanDanger,
        ),
    ) {
        // The whole navigation graph sits inside the theme.
        LinLanAppNavHost()
    }
}
