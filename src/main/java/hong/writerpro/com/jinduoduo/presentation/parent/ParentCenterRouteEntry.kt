/*
 * Forwards the parent center destination to ParentCenterRoute, passing the app UI state and the
 * sign-out and open-auth callbacks through unchanged.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import hong.writerpro.com.jinduoduo.presentation.parent.center.ParentCenterRoute
import hong.writerpro.com.jinduoduo.presentation.root.AppUiState

/**
 * The AnimatedContentScope receiver means this can only be called where that scope exists, such as
 * a navigation destination's animated content.
 */
@Composable
internal fun AnimatedContentScope.ParentCenterRouteEntry(
    entry: NavBackStackEntry,
    uiState: AppUiState,
    onSignOutParent: () -> Unit,
    onOpenParentAuth: () -> Unit,
) {
    ParentCenterRoute(
        uiState = uiState,
        onSignOutParent = onSignOutParent,
        onOpenParentAuth = onOpenParentAuth,
    )
}
