package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.run.PlanRules
import com.altevio.gcloud.tim.push.appdev.run.RouteProjection
import com.altevio.gcloud.tim.push.appdev.run.RunPlan
import com.altevio.gcloud.tim.push.appdev.run.RunPlanStore
import com.altevio.gcloud.tim.push.appdev.run.RunRecords
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.run.RunShare
import com.altevio.gcloud.tim.push.appdev.run.RunState
import com.altevio.gcloud.tim.push.appdev.run.RunTrackingService
import com.altevio.gcloud.tim.push.appdev.run.TrackPoint
import com.tencent.imsdk.v2.V2TIMStandInCloud
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendStandIn

/** Run tracking through the run tab: a run from GPS fixes, its record, sharing it, run plans; then the rules. */
@RunWith(AndroidJUnit4::class)
class RunTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var device: RunDevice

    @Before
    fun startServices() {
        V2TIMStandInCloud.reset()
        RunState.mutableSession.value = RunSession()
        backend = startBackend()
        device = RunDevice()
    }

    @After
    fun stopServices() {
        device.stop()
        backend.stop()
    }

    /** Metres along a line of longitude (a degree of latitude is about 111.195 km). */
    private fun metresNorth(degrees: Double) = degrees * 111_195.0

    private fun pace(run: RunSession) =
        (run.durationSeconds * 1000 / run.distanceMeters).toLong().let { String.format(Locale.US, "%d′%02d″", it / 60, it % 60) }

    private fun time(seconds: Long) = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)

    private fun row(run: RunSession) = "%.2f km · %d:%02d".format(run.distanceMeters / 1000.0, run.durationSeconds / 60, run.durationSeconds % 60)

    /** Logs in, runs ten fixes 20 m and 6 s apart, pauses five minutes, resumes and stops. */
    private fun runTenPoints(owner: String, phone: String): RunSession {
        app.launch()
        app.logIn(phone)
        app.tap("运动")
        app.see("开始运动")
        app.tap("开始运动")
        app.see("使用定位记录跑步轨迹")
        app.tap("继续")
        device.allow(app.activity)
        app.step()
        device.deliver()
        repeat(10) { i ->
            device.fix(31.23 + i * 0.00018, 121.47)
            if (i < 9) device.pass(6)
        }
        app.see("GPS 信号正常 · 正在记录")
        val notification = shadowOf(device.service!!.get()).lastForegroundNotification
        assertEquals("睿之禾 · 运动记录中", notification.extras.getString(Notification.EXTRA_TITLE))
        app.tap("暂停")
        device.deliver()
        device.pass(300)
        app.see("继续")
        app.tap("继续")
        device.deliver()
        app.tap("结束")
        app.see("结束后会保存本次运动记录。")
        app.tap("结束")
        device.deliver()
        app.see("运动记录已保存")
        assertTrue(shadowOf(device.service!!.get()).isForegroundStopped)
        return RunRecords.list(context, owner, includeDraft = false).single()
    }

    @Test
    fun runFromTenGpsPointsIsRecordedWithDistanceTimeAndPace() {
        val owner = backend.account("13800000051", "阿青")
        val record = runTenPoints(owner, "13800000051")
        assertEquals(10, record.points.size)
        assertEquals(metresNorth(9 * 0.00018), record.distanceMeters, 1.0)
        // 54 s between the first and last fix plus the screen's own steps; the five-minute pause is not counted.
        assertTrue(record.durationSeconds in 54..120)
        app.see("0.18")
        listOf(" 公里", time(record.durationSeconds), pace(record), "10").forEach { assertTrue(it, app.shows(it)) }
        // Opened from the record list, it shows the same figures.
        app.tap(row(record))
        app.see("运动轨迹回顾")
        assertTrue(app.shows(pace(record)))
        assertTrue(app.shows("分享成绩"))
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun runSharedToFriendReachesTheirChats() {
        val a = backend.account("13800000061", "阿青")
        val b = backend.account("13800000062", "小林")
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
        val record = runTenPoints(a, "13800000061")
        app.tap(row(record))
        app.tap("分享成绩")
        app.see("小林")
        app.tap("小林")
        app.see("将发送给：小林")
        app.tap("发送")
        // Once sent, the app opens the chat with 小林, the card in it.
        app.see("查看运动详情 →")
        // The chat's own run picker sends it again, and the chat shows the second card.
        app.tap("更多")
        app.tap("运动")
        app.see(record.summary)
        app.tap(record.summary)
        app.tap("发送")
        app.until("the second card") { app.windowTexts().count { it == "查看运动详情 →" } == 2 }
        while (!app.shows("通讯录")) app.back()
        app.logOut()
        app.logIn("13800000062")
        app.see("阿青")
        app.see("[运动打卡] ${record.summary}")
        app.tap("阿青")
        app.tap("查看运动详情 →")
        app.see("每一步，都值得记录")
    }

    @Test
    fun planIsAddedLinkedToTheDaysRecordAndDeleted() {
        val owner = backend.account("13800000071", "阿青")
        val today = PlanRules.day(System.currentTimeMillis())
        val run = RunSession(System.currentTimeMillis(), 1800, 1000.0, listOf(TrackPoint(31.23, 121.47, 0, 0)), owner = owner)
        RunRecords.save(context, run)
        app.launch()
        app.logIn("13800000071")
        app.tap("运动")
        app.tap("计划")
        app.see("＋ 新增计划")
        app.tap("＋ 新增计划")
        app.see("保存运动计划")
        assertTrue(app.shows(today))
        app.type("目标（公里）", "5")
        app.tap("保存")
        app.see("$today · 跑步 5.0 公里")
        assertTrue(app.shows("完成 0%"))
        app.tap("关联运动")
        app.see("$today 的运动记录")
        app.relayout()
        app.tap("${SimpleDateFormat("HH:mm", Locale.CHINA).format(run.startedAt)} · 1.00 公里  ›")
        app.see("完成 20%")
        assertEquals(run.startedAt, RunPlanStore(context, owner).load().single().recordId)
        app.tap("删除")
        app.see("删除这项计划？")
        app.tap("删除")
        app.until("the plan gone") { !app.shows("$today · 跑步 5.0 公里") }
        assertTrue(RunPlanStore(context, owner).load().isEmpty())
        assertEquals(1, RunRecords.list(context, owner).size)
    }

    @Test
    fun distanceComesFromAcceptedFixesAndPausedTimeIsNotCounted() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fun command(action: String) {
            context.startService(Intent(context, RunTrackingService::class.java).setAction(action).putExtra("owner", "u1"))
            device.deliver()
        }
        command("start")
        device.fix(31.23, 121.47)
        device.pass(5)
        device.fix(31.23 + 0.0003, 121.47) // 33 m in 5 s
        device.pass(5)
        device.fix(31.23 + 0.0009, 121.47, accuracy = 60f) // too inaccurate
        device.pass(4)
        device.fix(31.23 + 0.0009, 121.47) // 67 m in 4 s from the last accepted fix: too fast
        device.pass(6)
        command("pause")
        device.pass(600)
        device.fix(31.25, 121.47) // while paused: ignored
        command("resume")
        device.fix(31.25, 121.47) // first fix after the pause: no distance across it
        device.pass(10)
        device.fix(31.25 + 0.0002, 121.47)
        command("stop")
        // (The device clock runs ahead of the disk here, so a draft written during the pause may
        // land after the final save: only finished records count.)
        app.waitUntil("the run saved") { RunState.session.value.message == "运动记录已保存" }
        val run = RunRecords.list(context, "u1", includeDraft = false).single()
        assertEquals(metresNorth(0.0003) + metresNorth(0.0002), run.distanceMeters, 0.5)
        assertEquals(listOf(0, 0, 1, 1), run.points.map { it.segment })
        assertEquals(30L, run.durationSeconds)
        // Pace in seconds per kilometre from distance and time; none under 10 m.
        assertEquals("6′00″/公里", RunShare.from(RunSession(durationSeconds = 1800, distanceMeters = 5000.0), false).pace)
        assertEquals("—", RunShare.from(RunSession(durationSeconds = 60, distanceMeters = 9.0), false).pace)
    }

    @Test
    fun planRules() {
        val day = "2026-12-16"
        val start = PlanRules.calendar(day).timeInMillis + 8 * 3600_000L
        val run = RunSession(start, 1500, 7500.0, listOf(TrackPoint(31.23, 121.47, start, 0)))
        val plan = RunPlan(day = day, target = 5.0)
        val other = RunPlan(day = day, target = 3.0)
        val linked = PlanRules.link(listOf(plan, other), plan, run)
        assertEquals(1.5, PlanRules.progress(linked, run), 1e-9)
        // One record, one plan; a record from another day or one still running is refused.
        assertTrue(runCatching { PlanRules.link(listOf(linked, other), other, run) }.isFailure)
        assertTrue(runCatching { PlanRules.link(listOf(plan), plan.copy(day = "2026-12-17"), run) }.isFailure)
        assertTrue(runCatching { PlanRules.link(listOf(plan), plan, run.copy(active = true)) }.isFailure)
        // Targets are capped per unit; impossible dates are refused; a saved list reads back.
        assertTrue(runCatching { PlanRules.validate(plan.copy(target = 201.0)) }.isFailure)
        PlanRules.validate(plan.copy(unit = "分钟", target = 1440.0))
        assertTrue(runCatching { PlanRules.validate(plan.copy(day = "2026-02-30")) }.isFailure)
        assertEquals(listOf(linked, other), PlanRules.decode(PlanRules.encode(listOf(linked, other))))
        assertTrue(runCatching { PlanRules.decode(PlanRules.encode(listOf(plan, plan))) }.isFailure)
    }

    @Test
    fun routeProjection() {
        val route = RouteProjection.project(listOf(TrackPoint(0.0, 179.9999, 0, 0), TrackPoint(0.0, -179.9999, 1, 0),
            TrackPoint(0.001, -179.9999, 2, 1)))
        // Across the date line the route is 22 m wide, not 360 degrees; it is fitted into 0.1..0.9, north up.
        assertTrue(route.all { it.x in 0.1f..0.9f && it.y in 0.1f..0.9f })
        assertTrue(route[1].x > route[0].x)
        assertTrue(route[2].y < route[1].y)
        assertEquals(listOf(0, 0, 1), route.map { it.segment })
        val single = RouteProjection.project(listOf(TrackPoint(31.0, 121.0, 0, 0))).single()
        assertEquals(0.5f to 0.5f, single.x to single.y)
    }
}
