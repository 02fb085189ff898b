package com.altevio.gcloud.tim.push.appdev

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanDomainPoolManager
import com.altevio.gcloud.tim.push.appdev.notify.LinLanMessageAlertCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the app as a person meets it: MainActivity starts on Robolectric's main looper, whose clock
 * follows the wall clock, and every window (dialogs too) is read and touched through Compose's
 * semantics, as accessibility services do.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class, ExperimentalCoroutinesApi::class)
class AppDriver : ExternalResource() {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    private var lastStep = System.nanoTime()

    /** Every distinct screen drawn so far (its texts), oldest first. */
    val screens = CopyOnWriteArrayList<List<String>>()
    lateinit var controller: ActivityController<MainActivity>

    override fun before() {
        // Robolectric gives each test a new application but keeps the app's singletons: rebuild
        // the container on the new application, as a new process would.
        LinLanAppContainer::class.java.declaredFields.filter { it.name.endsWith("Instance") }.forEach {
            it.isAccessible = true
            it.set(LinLanAppContainer, null)
        }
        LinLanAppContainer.init(ApplicationProvider.getApplicationContext<Application>())
        LinLanDomainPoolManager.ready = false
        // A new install: no stored session (the DataStore itself outlives Robolectric's app).
        runBlocking { LinLanAppContainer.sessionStore().clearSession() }
        // Robolectric starts no manifest provider, so androidx.startup never hands ProcessLifecycleOwner
        // (the app's foreground signal) the application: do it for this test's one, as the device does.
        // It outlives the test's application: a new process has no activity started yet.
        val owner = ProcessLifecycleOwner.get()
        listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, ApplicationProvider.getApplicationContext<Application>())
        // The message alerts start once per process: the collector an earlier test started (and may
        // have left stopped, or waiting on work that Robolectric's looper reset dropped) gives way
        // to one on this test's application.
        val alerts = LinLanMessageAlertCenter::class.java
        (alerts.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext.job.children.forEach { it.cancel() }
        alerts.getDeclaredField("started").apply { isAccessible = true }.setBoolean(LinLanMessageAlertCenter, false)
        LinLanMessageAlertCenter.start(ApplicationProvider.getApplicationContext<Application>())
        ViewRootForTest.onViewCreatedCallback = { root ->
            roots += root
            (root as View).viewTreeObserver.addOnGlobalLayoutListener {
                texts().takeIf { it.isNotEmpty() && it != screens.lastOrNull() }?.let { screens += it }
            }
        }
        // Compose's default frame clock keeps the first test's Choreographer, which Robolectric
        // replaces for each test: windows of this test recompose on this test's one. Endless
        // animations (a popup polls its anchor's place every frame) wait, as under Compose's own
        // test rule: each frame asks for the next and the looper would never catch up.
        WindowRecomposerPolicy.setFactory {
            it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()) + PausedEndlessAnimations)
        }
    }

    override fun after() {
        if (::controller.isInitialized && !controller.get().isDestroyed) {
            // A test may leave the app in the background: it is stopped once, not twice.
            if (controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.pause().stop()
            controller.destroy()
        }
        // ProcessLifecycleOwner reports the stop after its delay; the next test's app starts from there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ViewRootForTest.onViewCreatedCallback = null
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        lastStep = System.nanoTime()
    }

    val activity: MainActivity get() = controller.get()

    /** Runs [block] on the main thread as the app's own coroutines do, and waits for its result. */
    fun <T> await(timeoutMs: Long = 15_000, block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
        waitUntil("the call to finish", timeoutMs) { call.isCompleted }
        return call.getCompleted().getOrThrow()
    }

    /** Lets the main looper catch up with the wall clock: frames, posted work, delays. */
    fun step() {
        // Compose's own notifier runs on the first test's main dispatcher; state written outside
        // composition (taps, results) is announced here, as the compose test rule does.
        Snapshot.sendApplyNotifications()
        Thread.sleep(5)
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((now - lastStep).coerceAtLeast(1_000_000)))
        lastStep = now
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots.filter { (it as View).isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = text in texts()

    fun waitFor(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\" on screen", timeoutMs) { shows(text) }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "waited for $what; the screen shows ${texts()}" }
            step()
        }
    }

    private fun SemanticsNode.allTexts(): List<String> = texts() + children.flatMap { it.allTexts() }

    /** The node showing [text] (the last one, or the one nearest what shows [near]) or described so, up to one that [has]. */
    private fun ancestorWith(text: String, near: String? = null, has: (SemanticsNode) -> Boolean): SemanticsNode {
        val node = nodes().filter { text in it.texts() }.let { shown ->
            if (near == null) shown.lastOrNull()
            else shown.minByOrNull { generateSequence(it) { n -> n.parent }.indexOfFirst { n -> near in n.allTexts() }.takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
        }
            ?: nodes().lastOrNull { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            ?: error("\"$text\" not on screen: ${texts()}")
        return generateSequence(node) { it.parent }.firstOrNull(has) ?: error("\"$text\" can't take that action")
    }

    /**
     * Taps what shows [text], or an icon described so (the nearest clickable around it); with [near],
     * the one in the row that shows [near]. A disabled control is left alone, as on a device: then
     * it returns false.
     */
    fun tap(text: String, near: String? = null): Boolean {
        val target = ancestorWith(text, near) { SemanticsActions.OnClick in it.config }
        if (SemanticsProperties.Disabled in target.config) return false
        target.config[SemanticsActions.OnClick].action!!.invoke()
        step()
        return true
    }

    /**
     * Types [value] into the text field labelled [label] (its label, placeholder or text), replacing
     * what it held; whatever else shows that word (a button beside it) is passed over.
     */
    fun type(label: String, value: String) {
        val field = nodes().filter { label in it.texts() }.asReversed().firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
        } ?: error("no text field labelled \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        step()
    }
}

private object PausedEndlessAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
}
