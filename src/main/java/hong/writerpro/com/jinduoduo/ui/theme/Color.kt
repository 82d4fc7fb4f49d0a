/*
 * Holds the app's brand colors as opaque ARGB constants, which Theme.kt draws on for its Material
 * color schemes.
 */
package hong.writerpro.com.jinduoduo.ui.theme

import androidx.compose.ui.graphics.Color

val JinPrimary = Color(0xFFED7329)
val JinPrimaryDark = Color(0xFFD95C1A)
val JinAccent = Color(0xFFF9B548)
val JinSky = Color(0xFF3D85F5)
val JinGreen = Color(0xFF24A971)
val JinGold = Color(0xFFD38A22)
val JinWarmRed = Color(0xFFE1573F)
/**
 * Only the bottom background shade feeds a color scheme in Theme.kt.
 */
val JinBackgroundTop = Color(0xFFFFF4DD)
val JinBackgroundMid = Color(0xFFFFEBD8)
val JinBackgroundBottom = Color(0xFFF1F4F9)
val JinSurface = Color(0xFFFFFBF6)
