package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

private val Leaf = Color(0xFFD26336)

/**
 * Agreeing, declining and showing a link are all left to the caller. Each link is passed up as a
 * title plus URL.
 */
@Composable
fun LinLanPrivacyConsentDialog(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onOpenLink: (title: String, url: String) -> Unit,
) {
    // onDismissRequest does nothing, so back presses and taps outside never fire a callback. Only
    // 同意 or 拒绝 report a choice.
    AlertDialog(
        onDismissRequest = {},
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("欢迎使用星河。请仔细阅读《用户协议》和《隐私政策》，了解我们如何收集、使用和保护您的个人信息。您可选择「同意」继续使用，或选择「拒绝」退出应用。")
                Spacer(Modifier.height(8.dp))
                LegalLinks(
                    prefix = "查看",
                    onOpenAgreement = { onOpenLink("用户协议", "https://docs.example/user_agreement.html") },
                    onOpenPrivacy = { onOpenLink("隐私政策", "https://docs.example/privacy_protocol.html") },
                )
            }
        },
        confirmButton = { TextButton(onClick = onAgree) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("拒绝") } },
    )
}

@Composable
private fun LegalLinks(prefix: String, onOpenAgreement: () -> Unit, onOpenPrivacy: () -> Unit) {
    // Each link is tagged so a tap offset can be mapped back to the right handler.
    val text = buildAnnotatedString {
        append("$prefix ")
        // pop() right after the styled text closes the annotation there, so only the link words
        // respond to taps.
        pushStringAnnotation("ua", "ua")
        withStyle(SpanStyle(color = Leaf, textDecoration = TextDecoration.Underline)) { append("用户协议") }
        pop()
        append(" 与 ")
        pushStringAnnotation("pp", "pp")
        withStyle(SpanStyle(color = Leaf, textDecoration = TextDecoration.Underline)) { append("隐私政策") }
        pop()
    }
    // Taps on the prefix or the joining " 与 " fall outside every annotation, so firstOrNull yields
    // null and the tap is ignored.
    ClickableText(
        text = text,
        onClick = { off ->
            text.getStringAnnotations(off, off).firstOrNull()?.let { range ->
                when (range.tag) {
                    "ua" -> onOpenAgreement()
                    "pp" -> onOpenPrivacy()
                }
            }
        },
    )
}
