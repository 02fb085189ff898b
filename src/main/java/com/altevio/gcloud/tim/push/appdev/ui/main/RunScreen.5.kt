package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.run.RouteProjection
import com.altevio.gcloud.tim.push.appdev.run.TrackPoint
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanSurface

@Composable
private fun LocationPermissionExplanation(
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing outside the buttons is treated the same as pressing cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onContinue) { Text("继续") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
        title = { Text("使用定位记录跑步轨迹") },
        text = {
            Text(
                "应用用前台 GPS 记录本次运动轨迹与 3 km 距离点；熄屏时使用前台服务维持定位。" +
                    "后台意味着锁屏、息屏或切到其他应用。未授权时将使用步数估算，数据可导入 Google Health Connect。",
            )
        },
    )
}

@Composable
private fun RoutePreview(
    points: List<TrackPoint>,
    title: String,
) {
    // The projection is recomputed only when points changes by equality, not on every
    // recomposition.
    val routeLines = remember(points) { RouteProjection.project(points) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(linLanSurface),
    ) {
        // The padding keeps the route clear of the title row at the top and the caption column at
        // the bottom, so neither overlay is drawn over the path.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 26.dp, top = 48.dp, end = 26.dp, bottom = 64.dp),
        ) {
            drawRoutePath(routeLines, this)
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            Text("北 ↑", color = linLanInkSecondary, fontSize = 12.sp)
        }

        if (points.isEmpty()) {
            // The translucent background keeps the prompt readable over the canvas.
            Text(
                "开始运动后，在室外等待 GPS 定位",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(linLanSurface.copy(alpha = 0.9f))
                    .padding(12.dp),
                color = linLanInkSecondary,
                fontSize = 13.sp,
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No caption is shown while the list is empty, because the centered prompt already
            // covers that case.
            if (points.isNotEmpty()) {
                Text(
                    when {
                        // A single point cannot form a line, so the legend for start and end
                        // colours is shown only from two points on.
                        points.size == 1 -> "已记录起点，继续移动即可形成轨迹"
                        else -> "深色为起点 · 橙色为当前位置或终点"
                    },
                    color = linLanInkSecondary,
                    fontSize = 11.sp,
                )
            }
            Text("GPS 轨迹 · 不显示道路底图", color = linLanInkSecondary, fontSize = 11.sp)
        }
    }
}
