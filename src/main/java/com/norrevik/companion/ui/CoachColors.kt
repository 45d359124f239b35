/*
 * Defines the app's fixed palette as ARGB colors plus two gradient brushes, which Theme.kt maps
 * into the Material dark color scheme.
 */
package com.norrevik.companion.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Coach Sir palette. */
object CoachColors {
    val Bg = Color(0xFF0B0B0B)
    val Surface = Color(0xFF161616)
    val SurfaceHi = Color(0xFF1F1F1F)
    val Border = Color(0x14FFFFFF) // ~8% white
    val Text = Color(0xFFF5F5F5)
    val TextMuted = Color(0xFF8A8A8A)
    val TextFaint = Color(0xFF5E5E5E)

    val Lime = Color(0xFFD2F84E)
    val LimeDeep = Color(0xFFB9F02F)
    val OnLime = Color(0xFF10160A)

    val Violet = Color(0xFF7C5CFF)
    val VioletDeep = Color(0xFF6842F5)
    val OnViolet = Color(0xFFFFFFFF)

    val Danger = Color(0xFFE0443A)

    /**
     * Each brush runs left to right from the base shade to its deeper variant and is built once,
     * when the object is first accessed.
     */
    val LimeGradient = Brush.horizontalGradient(listOf(Lime, LimeDeep))
    val VioletGradient = Brush.horizontalGradient(listOf(Violet, VioletDeep))
}
