/*
 * Defines a small Compose design kit: a light and a dark palette, a composition local that carries
 * the active one, and basic widgets (text, card, button, progress bar, letter tile) built only
 * from foundation primitives. StoreTheme chooses a palette from the system dark-mode setting and
 * provides it. Each widget reads its colours through the theme getter, so content placed outside
 * StoreTheme gets the light palette from the local's default.
 */
package com.dalladex.appstore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** ── Colors ──────────────────────────────────────────────────────────────── */
data class Palette(
    val bgApp: Color,
    val surface: Color,
    val line: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val success: Color,
    val warn: Color,
    val danger: Color,
)

private val Light = Palette(
    bgApp = Color(0xFFF5F6F8),
    surface = Color(0xFFFFFFFF),
    line = Color(0xFFE4E7EB),
    ink = Color(0xFF1B1E23),
    inkSoft = Color(0xFF6B7280),
    inkFaint = Color(0xFFA0A6B0),
    accent = Color(0xFF2563EB),
    accentSoft = Color(0xFFEEF2FF),
    onAccent = Color.White,
    success = Color(0xFF15803D),
    warn = Color(0xFFB45309),
    danger = Color(0xFFDC2626),
)

private val Dark = Palette(
    bgApp = Color(0xFF0E1014),
    surface = Color(0xFF171A20),
    line = Color(0xFF2A2F37),
    ink = Color(0xFFE5E7EB),
    inkSoft = Color(0xFF9AA3AF),
    inkFaint = Color(0xFF6B7280),
    accent = Color(0xFF5B8CFF),
    accentSoft = Color(0xFF1E2440),
    onAccent = Color(0xFF0B0D10),
    success = Color(0xFF4ADE80),
    warn = Color(0xFFFBBF24),
    danger = Color(0xFFF87171),
)

/**
 * The default factory supplies Light whenever no StoreTheme is above the caller. Being static, a
 * new provided value recomposes the whole provided subtree rather than only readers, which suits a
 * value that changes only on a dark-mode switch.
 */
private val LocalPalette = staticCompositionLocalOf { Light }

val theme: Palette
    /**
     * Reads the local at the call site, so it only works in composable code; the colour defaults
     * of Txt and the other widgets are resolved through it.
     */
    @Composable get() = LocalPalette.current

@Composable
fun StoreTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system theme change recomposes this and
    // swaps the palette for all content.
    val palette = if (isSystemInDarkTheme()) Dark else Light
    CompositionLocalProvider(LocalPalette provides palette, content = content)
}

/** Single-style text that ellipsizes when it overflows. */
@Composable
fun Txt(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = 15.sp,
    color: Color = theme.ink,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    // Ellipsis only appears when maxLines or the available space cuts the text; with the default
    // maxLines of Int.MAX_VALUE the text wraps freely.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = size,
            fontWeight = weight,
            lineHeight = lineHeight,
        ),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // rounded corners; padding comes last so the clickable area and background include it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.surface)
            .border(1.dp, theme.line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

enum class BtnKind { PRIMARY, SOFT, GHOST }

@Composable
fun Btn(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.PRIMARY,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Picks the fill and text colour as a pair; GHOST has a transparent fill and relies on the
    // border added below for its outline.
    val (bg, fg) = when (kind) {
        BtnKind.PRIMARY -> theme.accent to theme.onAccent
        BtnKind.SOFT -> theme.accentSoft to theme.accent
        BtnKind.GHOST -> Color.Transparent to theme.inkSoft
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (enabled) bg else theme.line)
            .then(if (kind == BtnKind.GHOST) Modifier.border(1.dp, theme.line, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(text, size = 14.sp, weight = FontWeight.SemiBold, color = if (enabled) fg else theme.inkFaint, maxLines = 1)
    }
}

/** Progress bar 0..1 */
@Composable
fun Bar(fraction: Float, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(shape)
            .background(theme.line)
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(4.dp)
                .clip(shape)
                .background(theme.accent)
        )
    }
}

/** Rounded tile showing the first letter of a name. */
@Composable
fun LetterIcon(name: String, size: Dp) {
    // Corner radius is a quarter of the side, so a 48.dp tile gets 12.dp corners.
    val shape = RoundedCornerShape(size / 4)
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(theme.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        // The letter's font size is 42% of the tile's dp value taken as sp, for example 48.dp
        // gives about 20.2.sp; an empty name shows no letter because take(1) returns an empty
        // string.
        Txt(name.take(1).uppercase(), size = (size.value * 0.42f).sp, color = theme.accent, weight = FontWeight.Bold)
    }
}
