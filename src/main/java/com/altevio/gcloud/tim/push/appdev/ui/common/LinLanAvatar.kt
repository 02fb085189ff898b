/*
 * Small shared Compose pieces for user rows: a circular avatar and the grey subtitle line beneath
 * a name. The avatar picks an image or a letter tile, and the subtitle always shows the ID, adding
 * the phone when one is present.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** 圆形头像：有图片地址时显示图片，否则显示名字的首字。 */
@Composable
fun LinLanAvatar(url: String?, name: String, size: Dp) {
    // A blank URL counts as missing, just like null, so it falls through to the letter tile.
    if (!url.isNullOrBlank()) {
        AsyncImage(
            model = url,
            contentDescription = name,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        return
    }
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // An empty or all-space name gives an empty tile. The font scales with the tile, so 40.dp
        // gives 16.8sp.
        Text(name.trim().take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.42f).sp)
    }
}

/** 用户行的副标题：ID，有手机号时一并显示。 */
@Composable
fun UserSubTitleRow(userId: String, phone: String?) {
    // A blank phone is left out, so no trailing separator appears.
    SubTitleId(if (phone.isNullOrBlank()) "ID：$userId" else "ID：$userId · $phone")
}

@Composable
fun SubTitleId(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
}
