package com.tornelia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/*
 * Material 3 浅色主题，主色为绿色。
 */

val GreenPrimary = Color(0xFF2E7D32)      // 深绿
val GreenContainer = Color(0xFFC8E6C9)    // 浅绿容器
val GreenSecondary = Color(0xFF43A047)
/**
 * LikeRed and CollectAmber are not part of the color scheme, so screens must use them directly.
 */
val LikeRed = Color(0xFFE53935)           // 点赞用的红色
val CollectAmber = Color(0xFFF9A825)      // 收藏用的琥珀色

/**
 * Only a light scheme is defined, so TorneLiaTheme looks the same even when the system is in dark
 * mode.
 */
private val LightColors = lightColorScheme(
    primary = GreenPrimary,
    onPrimary = Color.White,
    primaryContainer = GreenContainer,
    onPrimaryContainer = Color(0xFF0B3D10),
    secondary = GreenSecondary,
    background = Color(0xFFF6F7F6),
    onBackground = Color(0xFF1B1C1B),
    surface = Color.White,
    onSurface = Color(0xFF1B1C1B),
    surfaceVariant = Color(0xFFEFF2EF),
    onSurfaceVariant = Color(0xFF5A5F5A),
    outline = Color(0xFFC3C8C3)
)

@Composable
fun TorneLiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(),
        content = content
    )
}
