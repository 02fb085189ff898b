package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Colour constants and the verification-code row with its text field, which counts
// down before a new code may be requested.
private val DeepTeal = Color(0xFF202C40)

private val Clay = Color(0xFFD97745)

private val Leaf = Color(0xFFD26336)

@Composable
private fun AuthCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    phone: String,
    onSent: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    // Kept only while this row stays composed; leaving it resets the countdown to zero.
    var cooldown by remember { mutableIntStateOf(0) }
    // Keyed on cooldown, so each decrement relaunches this effect and it ticks once a second; from
    // 60 the button reopens after about 60 seconds. At zero the effect does nothing and no timer
    // runs.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        AuthField(code, onCodeChange, "验证码", modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The click guard repeats the enabled check, so a click that lands before recomposition
        // still cannot send with a blank phone or during the countdown.
        TextButton(
            onClick = {
                if (phone.isBlank() || cooldown > 0) return@TextButton
                scope.launch {
                    // The countdown starts only on success, so a failed send leaves the button
                    // enabled for an immediate retry; the message falls back to fixed text when
                    // the exception has none.
                    runCatching { api.sendSmsCode(phone) }
                        .onSuccess { cooldown = 60; onSent("验证码已发送") }
                        .onFailure { onSent(it.message ?: "发送失败") }
                }
            },
            enabled = cooldown <= 0 && phone.isNotBlank(),
        ) {
            Text(
                if (cooldown > 0) "${cooldown}s" else "获取验证码",
                color = if (cooldown > 0) Color.Gray else Clay, fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = modifier,
        label = { Text(label) }, visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true, shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Leaf, focusedLabelColor = DeepTeal, cursorColor = Leaf),
    )
}
