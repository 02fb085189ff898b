/*
 * Supplies the run plan screen's fixed labels as ready-made composable lambdas, most taking a
 * RowScope receiver and five (deleteQuestionText, deleteHintText, savePlanText, dateLabelText,
 * remarkLabelText) taking none. None of them reads a parameter or shared state, so they can be
 * used in any order and render the same content every time.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanDanger

/**
 * Each top-level val holds one lambda created once, so every recomposition receives the same slot
 * object. The RowScope receiver matches row-shaped content slots such as button content.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = { Text("重试") }
/**
 * backIconText and forwardIconText each draw one arrow character at 25.sp; every other label here
 * keeps the surrounding text style's size.
 */
internal val backIconText: @Composable RowScope.() -> Unit = { Text("‹", fontSize = 25.sp) }
internal val forwardIconText: @Composable RowScope.() -> Unit = { Text("›", fontSize = 25.sp) }
internal val todayText: @Composable RowScope.() -> Unit = { Text("今天") }
internal val addPlanText: @Composable RowScope.() -> Unit = { Text("＋ 新增计划") }
internal val viewLinkedTrackText: @Composable RowScope.() -> Unit = { Text("查看关联轨迹 ›") }
internal val editText: @Composable RowScope.() -> Unit = { Text("编辑") }
internal val linkSportText: @Composable RowScope.() -> Unit = { Text("关联运动") }
internal val unlinkText: @Composable RowScope.() -> Unit = { Text("解除") }
/**
 * Drawn in the theme's LinLanDanger colour, like deleteConfirmText, so a change to that colour
 * restyles both delete labels together.
 */
internal val deleteText: @Composable RowScope.() -> Unit = {
    Text("删除", color = LinLanDanger)
}
internal val goRunText: @Composable RowScope.() -> Unit = { Text("去运动  →") }
internal val deleteQuestionText: @Composable () -> Unit = { Text("删除这项计划？") }
/**
 * Has no receiver, so it fits a plain body slot rather than button content.
 */
internal val deleteHintText: @Composable () -> Unit = {
    Text("只删除计划，已保存的运动记录仍会保留。")
}
internal val deleteConfirmText: @Composable RowScope.() -> Unit = {
    Text("删除", color = LinLanDanger)
}
/**
 * Three separate vals with identical text, so editing one leaves the others unchanged.
 */
internal val cancelDialogText: @Composable RowScope.() -> Unit = { Text("取消") }
internal val cancelEditText: @Composable RowScope.() -> Unit = { Text("取消") }
internal val cancelSheetText: @Composable RowScope.() -> Unit = { Text("取消") }
internal val savePlanText: @Composable () -> Unit = { Text("保存运动计划") }
/**
 * The visible label states the yyyy-MM-dd pattern, so the user sees the expected date format in
 * the label itself.
 */
internal val dateLabelText: @Composable () -> Unit = { Text("日期 yyyy-MM-dd") }
internal val remarkLabelText: @Composable () -> Unit = { Text("备注（选填）") }
