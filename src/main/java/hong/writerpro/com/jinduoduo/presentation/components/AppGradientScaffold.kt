package hong.writerpro.com.jinduoduo.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import hong.writerpro.com.jinduoduo.ui.theme.JinBackgroundBottom
import hong.writerpro.com.jinduoduo.ui.theme.JinBackgroundMid
import hong.writerpro.com.jinduoduo.ui.theme.JinBackgroundTop

/**
 * A transparent Scaffold over the app's warm vertical gradient. It adds no window insets of its
 * own: the screens pad themselves for the system bars.
 */
@Composable
fun AppGradientScaffold(
    content: @Composable (PaddingValues) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(JinBackgroundTop, JinBackgroundMid, JinBackgroundBottom))),
    ) {
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            content = content,
        )
    }
}
