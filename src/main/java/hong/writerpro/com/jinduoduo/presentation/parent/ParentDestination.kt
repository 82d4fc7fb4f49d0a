/*
 * Pairs a navigation route with the label and icon shown for it.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ParentDestination(
    val route: String,
    val label: String,
    val icon: ImageVector
)
