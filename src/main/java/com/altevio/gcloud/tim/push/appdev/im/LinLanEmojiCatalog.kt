/*
 * Maps a fixed, ordered list of TUI emoji tags to asset paths and display glyphs, and handles
 * those tags inside text. The input box keeps tags in its text but draws glyphs over them.
 * Previews swap tags for glyphs, rich rendering splits text into tag and plain segments, and edits
 * that shorten the text are widened so that no partial tag is left behind. Everything reads the
 * shared items list, its two lookup maps and TAG_REGEX.
 */
package com.altevio.gcloud.tim.push.appdev.im

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * TUI 表情标签目录，用于发送消息前的纯文本编码。
 * 素材位于 `assets/emoji/emoji_{index}.png`，index 为标签在列表中的序号。
 */
object LinLanEmojiCatalog {

    data class Item(
        val tag: String,
        val assetPath: String,
        /** 输入框内显示用的 Unicode 字符 */
        val glyph: String,
    )

    /**
     * Order is significant: the position of a pair becomes the number in its asset file name, so
     * inserting or reordering entries changes which image each tag shows. Two tags may share one
     * glyph, because the lookups are keyed by tag.
     */
    private val tagsAndGlyphs: List<Pair<String, String>> = listOf(
        "[TUIEmoji_Smile]" to "😊",
        "[TUIEmoji_Expect]" to "🤩",
        "[TUIEmoji_Blink]" to "😉",
        "[TUIEmoji_Guffaw]" to "😂",
        "[TUIEmoji_KindSmile]" to "🙂",
        "[TUIEmoji_Haha]" to "😄",
        "[TUIEmoji_Cheerful]" to "😁",
        "[TUIEmoji_Speechless]" to "😐",
        "[TUIEmoji_Amazed]" to "😲",
        "[TUIEmoji_Sorrow]" to "😢",
        "[TUIEmoji_Complacent]" to "😌",
        "[TUIEmoji_Silly]" to "🤪",
        "[TUIEmoji_Lustful]" to "😏",
        "[TUIEmoji_Giggle]" to "😆",
        "[TUIEmoji_Kiss]" to "😘",
        "[TUIEmoji_Wail]" to "😭",
        "[TUIEmoji_TearsLaugh]" to "🤣",
        "[TUIEmoji_Trapped]" to "😖",
        "[TUIEmoji_Mask]" to "😷",
        "[TUIEmoji_Fear]" to "😨",
        "[TUIEmoji_BareTeeth]" to "😬",
        "[TUIEmoji_FlareUp]" to "😡",
        "[TUIEmoji_Yawn]" to "🥱",
        "[TUIEmoji_Tact]" to "🧐",
        "[TUIEmoji_Stareyes]" to "🌟",
        "[TUIEmoji_ShutUp]" to "🤐",
        "[TUIEmoji_Sigh]" to "😮",
        "[TUIEmoji_Hehe]" to "🤭",
        "[TUIEmoji_Silent]" to "🤫",
        "[TUIEmoji_Surprised]" to "😯",
        "[TUIEmoji_Askance]" to "😒",
        "[TUIEmoji_Ok]" to "👌",
        "[TUIEmoji_Shit]" to "💩",
        "[TUIEmoji_Monster]" to "👾",
        "[TUIEmoji_Daemon]" to "😈",
        "[TUIEmoji_Rage]" to "🤬",
        "[TUIEmoji_Fool]" to "🤡",
        "[TUIEmoji_Pig]" to "🐷",
        "[TUIEmoji_Cow]" to "🐮",
        "[TUIEmoji_Ai]" to "🤖",
        "[TUIEmoji_Skull]" to "💀",
        "[TUIEmoji_Bombs]" to "💣",
        "[TUIEmoji_Coffee]" to "\u2615",
        "[TUIEmoji_Cake]" to "🎂",
        "[TUIEmoji_Beer]" to "🍺",
        "[TUIEmoji_Flower]" to "🌸",
        "[TUIEmoji_Watermelon]" to "🍉",
        "[TUIEmoji_Rich]" to "💰",
        "[TUIEmoji_Heart]" to "\u2764\ufe0f",
        "[TUIEmoji_Moon]" to "🌙",
        "[TUIEmoji_Sun]" to "\u2600\ufe0f",
        "[TUIEmoji_Star]" to "\u2b50",
        "[TUIEmoji_RedPacket]" to "🧧",
        "[TUIEmoji_Celebrate]" to "🎉",
        "[TUIEmoji_Bless]" to "🙏",
        "[TUIEmoji_Fortune]" to "🀄",
        "[TUIEmoji_Convinced]" to "👍",
        "[TUIEmoji_Prohibit]" to "🚫",
        "[TUIEmoji_666]" to "6\ufe0f\u20e3",
        "[TUIEmoji_857]" to "8\ufe0f\u20e3",
        "[TUIEmoji_Knife]" to "🔪",
        "[TUIEmoji_Like]" to "👍",
    )

    val items: List<Item> = tagsAndGlyphs.mapIndexed { i, (tag, glyph) ->
        Item(tag, "file:///android_asset/emoji/emoji_$i.png", glyph)
    }

    private val tagToAsset: Map<String, String> = items.associate { it.tag to it.assetPath }

    private val tagToGlyph: Map<String, String> = items.associate { it.tag to it.glyph }

    /**
     * The pattern also matches well-formed tags that are not in the list, such as
     * "[TUIEmoji_Xyz]", so every lookup below needs a fallback for a missing key.
     */
    private val TAG_REGEX = Regex("""\[TUIEmoji_\w{2,}]""")

    /**
     * 输入框：将 [TUIEmoji_*] 在视觉上换成对应的 [Item.glyph]，
     * 表情字符的变换后位置都映射回标签起点。
     * 原文本不变（仍是含 tag 的串），本 Transformation 只影响渲染。
     */
    val inputVisualTransformation: VisualTransformation = VisualTransformation { source: AnnotatedString ->
        val raw = source.text
        if (raw.isEmpty()) {
            return@VisualTransformation TransformedText(source, OffsetMapping.Identity)
        }
        val sb = StringBuilder()
        // There is one extra slot so that the cursor offset at the end of the text also maps.
        val origToTrans = IntArray(raw.length + 1)
        val transToOrig = mutableListOf<Int>()
        var i = 0
        var out = 0
        while (i < raw.length) {
            val m = TAG_REGEX.find(raw, startIndex = i)
            // A tag is taken only when the match begins exactly at i; otherwise one character is
            // copied through unchanged.
            if (m == null || m.range.first != i) {
                origToTrans[i] = out
                sb.append(raw[i])
                transToOrig.add(i)
                out++
                i++
            } else {
                // A tag that matches the pattern but is unknown is shown as its own text.
                val glyph = tagToGlyph[m.value] ?: m.value
                val start = i
                val end = m.range.last + 1
                // Every character of the tag maps to the start of the glyph, so the cursor cannot
                // be placed inside a tag. For "a[TUIEmoji_Ok]b", offsets 1..13 map to 1, 'b' at 14
                // maps to 3, and the end offset 15 maps to 4.
                for (j in start until end) {
                    origToTrans[j] = out
                }
                sb.append(glyph)
                // Each UTF-16 unit of the glyph maps back to the start of the tag; "👌" has two
                // units, which gives transToOrig = [0,1,1,14,15] in the example above.
                repeat(glyph.length) {
                    transToOrig.add(start)
                }
                out += glyph.length
                i = end
            }
        }
        origToTrans[raw.length] = out
        // This end entry matches the extra slot in origToTrans and is the last index used for
        // clamping.
        transToOrig.add(raw.length)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                origToTrans[offset.coerceIn(0, raw.length)]

            override fun transformedToOriginal(offset: Int): Int {
                val c = offset.coerceIn(0, transToOrig.lastIndex)
                return transToOrig[c]
            }
        }
        TransformedText(AnnotatedString(sb.toString()), mapping)
    }

    fun assetForTag(tag: String): String? = tagToAsset[tag]
    fun glyphForTag(tag: String): String? = tagToGlyph[tag]

    /** 用于消息列表预览等：将 [TUIEmoji_*] 换成对应字符，未知标签换成占位符 */
    fun previewText(raw: String): String =
        TAG_REGEX.replace(raw) { mr -> tagToGlyph[mr.value] ?: "[表情]" }

    /**
     * 将消息 [String] 拆成 (true=表情标签、false=普通文本) 段，供图文混排使用。
     */
    fun splitWithEmojis(raw: String): List<Pair<Boolean, String>> {
        // Segments come back in order and concatenate to raw. Adjacent tags produce consecutive
        // true entries, and tags that are unknown but well-formed are still marked true.
        if (raw.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Boolean, String>>()
        var i = 0
        for (mr in TAG_REGEX.findAll(raw)) {
            if (mr.range.first > i) {
                out.add(false to raw.substring(i, mr.range.first))
            }
            out.add(true to mr.value)
            i = mr.range.last + 1
        }
        if (i < raw.length) {
            out.add(false to raw.substring(i))
        }
        return out
    }

    /**
     * 对仅长度减少（常见为删段）做 [TUIEmoji_] 整段的合法化，减免半截标签。新增/替换类输入不改。
     */
    fun coerceAfterEdit(before: String, after: String): String {
        // Insertions, replacements that keep the length, and growth are returned as they are.
        if (after.length >= before.length) return after
        var prefixLength = 0
        // The common prefix and common suffix bound the single region that was changed.
        while (prefixLength < after.length && prefixLength < before.length && after[prefixLength] == before[prefixLength]) {
            prefixLength++
        }
        var suffixLength = 0
        // suffixLength is bounded by what remains after the common prefix, so prefix and suffix
        // never overlap.
        while (suffixLength < (after.length - prefixLength) && suffixLength < (before.length - prefixLength) && after[after.length - 1 - suffixLength] == before[before.length - 1 - suffixLength]) {
            suffixLength++
        }
        var removeStart = prefixLength
        var removeEndExclusive = before.length - suffixLength
        if (removeStart >= removeEndExclusive) {
            return after
        }
        // The deleted range is widened to the full bounds of any tag it touches, and the result is
        // rebuilt from before with the typed text put in its place. Deleting only "]" from
        // "x[TUIEmoji_Ok]" yields "x".
        for (mr in TAG_REGEX.findAll(before)) {
            val tagStart = mr.range.first
            val tagEnd = mr.range.last + 1
            // A tag counts only if it overlaps the removed range; a tag that merely ends where the
            // removal starts is left untouched.
            if (removeStart < tagEnd && removeEndExclusive > tagStart) {
                removeStart = minOf(removeStart, tagStart)
                removeEndExclusive = maxOf(removeEndExclusive, tagEnd)
            }
        }
        // For before "ab[TUIEmoji_Ok]" with "O" deleted, the prefix is 12 and the suffix is 2, so
        // the removed range [12,13) widens to the tag at [2,15). The result is "ab" followed by
        // the empty middle of after.
        return before.replaceRange(removeStart, removeEndExclusive, after.substring(prefixLength, after.length - suffixLength))
    }
}
