/*
 * Builds the app's Material 3 theme from CoachColors: CoachTheme passes a dark color scheme and a
 * typography set, both created once at file level, to MaterialTheme. Before that, it paints the
 * status and navigation bars with the background color and asks for light bar icons, skipping this
 * in edit mode.
 */
package com.norrevik.companion.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Maps palette entries onto Material roles; surfaceVariant reuses Surface rather than SurfaceHi,
 * and roles not listed keep darkColorScheme defaults.
 */
private val scheme = darkColorScheme(
    primary = CoachColors.Lime,
    onPrimary = CoachColors.OnLime,
    secondary = CoachColors.Violet,
    onSecondary = CoachColors.OnViolet,
    background = CoachColors.Bg,
    onBackground = CoachColors.Text,
    surface = CoachColors.Surface,
    onSurface = CoachColors.Text,
    surfaceVariant = CoachColors.Surface,
    onSurfaceVariant = CoachColors.TextMuted,
    error = CoachColors.Danger,
    outline = CoachColors.Border,
)

// Every style pins fontFamily explicitly.
private val coachTypography = Typography(
    displaySmall = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-1).sp,
    ),
    headlineLarge = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.9).sp,
        lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.5).sp,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.2).sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp, fontFamily = FontFamily.Default,
        letterSpacing = (-0.1).sp, lineHeight = 21.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp, fontFamily = FontFamily.Default, lineHeight = 18.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default, letterSpacing = 0.3.sp,
    ),
)

@Composable
fun CoachTheme(content: @Composable () -> Unit) {
    // Color the system bars and keep their icons light.
    val view = LocalView.current
    // Preview and layout-editor rendering set isInEditMode, and their context is not guaranteed to
    // be an Activity, so the window code is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the bar colors are reapplied
        // whenever CoachTheme recomposes.
        SideEffect {
            // Assumes the view's context is the Activity itself; a wrapped context makes this cast
            // throw ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = CoachColors.Bg.toArgb()
            window.navigationBarColor = CoachColors.Bg.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // False marks the bars as dark, so the system draws light icons on the near-black
                // background.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    // Only the color scheme and typography are overridden; shapes keep MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, typography = coachTypography, content = content)
}
