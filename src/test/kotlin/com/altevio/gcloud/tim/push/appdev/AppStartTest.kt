/*
 * Launches MainActivity through AppDriver's rule and checks the first-run path: the earliest
 * distinct screen recorded carries the splash text, a consent prompt follows, declining finishes
 * the activity and leaves privacyAccepted false, and accepting stores it and shows the login form.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app's own start: LinLanApp, then MainActivity, the splash, then the first-run consent. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun splashThenLoginWithPrivacyConsent() {
        app.launch()
        app.waitFor("拒绝")
        // app.screens gains an entry at each layout pass whose texts differ from the last one, so
        // first() is the earliest screen drawn; its toString becomes the failure message.
        assertTrue(app.screens.toString(), "连接可信的人" in app.screens.first())
        assertTrue(app.shows("同意"))
        assertFalse(app.shows("登录"))
    }

    @Test
    fun decliningConsentClosesTheApp() {
        app.launch()
        app.waitFor("拒绝")
        app.tap("拒绝")
        assertTrue(app.activity.isFinishing)
        assertFalse(LinLanAppContainer.appPrefs().privacyAccepted)
    }

    @Test
    fun acceptingConsentShowsTheLoginFormAndIsRemembered() {
        app.launch()
        app.waitFor("同意")
        app.tap("同意")
        app.waitFor("手机号")
        assertTrue(app.shows("登录"))
        assertFalse(app.shows("拒绝"))
        assertTrue(LinLanAppContainer.appPrefs().privacyAccepted)
        assertFalse(app.activity.isFinishing)
    }
}
