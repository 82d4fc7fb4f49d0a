/*
 * Wraps Compose content in MaterialTheme with the brand light color scheme and the custom
 * Typography from Type.kt.
 */
package hong.writerpro.com.jinduoduo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset, such as error or onSecondary, keep the Material 3 light defaults; onPrimary
 * reuses the near-white surface color so text on the orange primary stays light.
 */
private val LightColors = lightColorScheme(
    primary = JinPrimary,
    onPrimary = JinSurface,
    primaryContainer = JinAccent,
    secondary = JinGreen,
    tertiary = JinSky,
    background = JinBackgroundBottom,
    surface = JinSurface,
)

private val DarkColors = darkColorScheme(
    primary = JinAccent,
    secondary = JinGreen,
    tertiary = JinSky,
)

@Composable
fun JinDuoDuoTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography,
        content = content,
    )
}
