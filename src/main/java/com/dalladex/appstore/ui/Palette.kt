package com.dalladex.appstore.ui

import androidx.compose.ui.graphics.Color

/**
 * Color set for one theme; screens read fields by name, such as inkSoft.
 */
data class Palette(
    val bg: Color,
    val surface: Color,
    val line: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val good: Color,
    val warn: Color,
    val bad: Color,
)
