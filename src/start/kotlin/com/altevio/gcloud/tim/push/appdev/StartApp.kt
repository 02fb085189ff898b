package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * Starts the app as its host here does: Robolectric creates LinLanApp, then MainActivity, with the
 * backend stand-in up on 127.0.0.1:18080 (the origin assets/appConfig.json names). Prints each
 * screen the app shows (the texts of its semantics tree) until it settles after the splash, then
 * runs the steps of -Dstart.script, if given, printing the screen after each: "tap:TEXT",
 * "type:LABEL=VALUE", "wait:TEXT", "back" (the system back), separated by ";". In a VALUE,
 * ${sms:PHONE} is the last code the backend stand-in texted to PHONE. The device's side of a run: "allow" answers the system
 * permission prompt, "gps:LAT,LON" lets 5 s pass and gives a GPS fix there, "pass:SECONDS" lets
 * time pass; the commands the app sends its run service are handed to it after each step.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val app = AppDriver()

    private fun show(title: String, texts: List<String>) {
        println("== $title")
        texts.forEach { println("   $it") }
    }

    @Test
    fun start() {
        val backend = BackendStandIn.start(18080)
        val device = RunDevice()
        try {
            app.launch()
            app.waitUntil("the first screen after the splash") { app.texts().isNotEmpty() && !app.shows("连接可信的人") }
            app.screens.forEachIndexed { i, texts -> show("screen ${i + 1}", texts) }
            show("now", app.texts())
            val sms = Regex("""\$\{sms:([^}]*)}""")
            System.getProperty("start.script").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> app.tap(arg)
                    "type" -> arg.split('=', limit = 2).let { (label, value) ->
                        app.type(label, sms.replace(value) { backend.lastSmsCode(it.groupValues[1]).orEmpty() })
                    }
                    "wait" -> app.waitFor(arg)
                    "back" -> app.back()
                    "allow" -> device.allow(app.activity)
                    "gps" -> arg.split(',').let { (lat, lon) -> device.pass(5); device.fix(lat.toDouble(), lon.toDouble()) }
                    "pass" -> device.pass(arg.toLong())
                    else -> error("unknown step: $step")
                }
                repeat(20) { app.step(); device.deliver() }
                show(step, app.texts())
            }
        } finally {
            device.stop()
            backend.stop()
        }
    }
}
