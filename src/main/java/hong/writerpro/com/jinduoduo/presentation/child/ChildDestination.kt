/*
 * Pairs a navigation route with the label and icon shown for it.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ChildDestination(
    val route: String,
    val label: String,
    val icon: ImageVector
)
