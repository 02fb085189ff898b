package com.altevio.gcloud.tim.push.appdev

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import standin.backend.BackendStandIn

// Steps every test class and StartApp take through the app's screens, on top of AppDriver: the
// backend stand-in and its accounts, logging in and out, waiting for text, and reading the screen.

const val PASSWORD = "secret1"

/**
 * The backend stand-in on 127.0.0.1:18080, the origin appConfig.json names. When another run on
 * this machine holds that port, it listens on a free one and the app is pointed there through its
 * own "last good origin" cache, which it tries first.
 */
fun startBackend(): BackendStandIn = runCatching { BackendStandIn.start(18080) }.getOrElse {
    BackendStandIn.start(0).also { backend ->
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("domain_pool_cache", Context.MODE_PRIVATE)
            .edit().putString("last_good_origin_v4", backend.origin()).commit()
    }
}

/** An account registered with the backend stand-in (which gives the IM service its nickname). */
fun BackendStandIn.account(phone: String, nickname: String): String = createAccount(phone, nickname, PASSWORD, null)

/**
 * Asks every window for a layout pass. Compose asks for one through View.invalidate alone when
 * only a lazy list's items change (no recomposition), and Robolectric never draws, so without
 * this such a list keeps showing its old items.
 */
fun AppDriver.relayout() {
    fun request(view: View) {
        view.requestLayout()
        if (view is ViewGroup) for (i in 0 until view.childCount) request(view.getChildAt(i))
    }
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        .get(global.getMethod("getInstance").invoke(null)) as List<*>
    views.filterIsInstance<View>().forEach(::request)
    step()
}

/** Waits for [text] on screen, laying the windows out again as it waits. */
fun AppDriver.see(text: String) = until("\"$text\" on screen") { shows(text) }

fun AppDriver.until(what: String, condition: () -> Boolean) = waitUntil(what) {
    relayout()
    condition()
}

/** Logs in on the login screen (accepting the first-run consent if it shows), up to the main screen. */
fun AppDriver.logIn(phone: String) {
    until("the login screen") { shows("同意") || shows("手机号") }
    if (shows("同意")) tap("同意")
    see("手机号")
    type("手机号", phone)
    type("密码", PASSWORD)
    tap("登录")
    see("通讯录")
}

/** Logs out from the me tab, back to the login screen. */
fun AppDriver.logOut() {
    tap("我")
    see("退出登录")
    tap("退出登录")
    see("手机号")
}

/** The system back gesture; returns once the screen has stopped changing. */
fun AppDriver.back() {
    activity.onBackPressedDispatcher.onBackPressed()
    settle()
}

/** Steps until the screen has not changed for a moment (transitions done). */
fun AppDriver.settle() {
    var last = texts()
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() - since < 500) {
        relayout()
        val now = texts()
        if (now != last) {
            last = now
            since = System.currentTimeMillis()
        }
    }
}

/**
 * The texts seen in the activity's own window (not dialogs or menus), in layout order; a list item
 * kept composed out of view (the lazy list keeps the one a menu popup was opened from) is not seen.
 */
fun AppDriver.windowTexts(): List<String> = activityNodes().filter { !it.boundsInWindow.isEmpty }.flatMap { it.texts() }

/** Long-presses what shows [text] in the activity's window, as a finger held on it would. */
fun AppDriver.longPress(text: String) {
    val node = activityNodes().lastOrNull { text in it.texts() } ?: error("\"$text\" not on screen: ${texts()}")
    val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config }
        ?: error("\"$text\" can't be long-pressed")
    target.config[SemanticsActions.OnLongClick].action!!.invoke()
    step()
}

@OptIn(InternalComposeUiApi::class)
internal fun AppDriver.activityNodes(): List<SemanticsNode> {
    val roots = mutableListOf<ViewRootForTest>()
    fun find(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(activity.window.decorView)
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        out += node
        node.children.forEach(::walk)
    }
    roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
