/*
 * Shows ParentInsightsRoute for the insights destination, turning its open-parent-center request
 * into navigation to the "parent_center" route.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import hong.writerpro.com.jinduoduo.presentation.parent.insights.ParentInsightsRoute

@Composable
internal fun AnimatedContentScope.ParentInsightsRouteEntry(
    entry: NavBackStackEntry,
    navigateToParentRoute: (String) -> Unit,
) {
    // This literal must match the route the parent center destination is registered under.
    ParentInsightsRoute(onOpenParentCenter = { navigateToParentRoute("parent_center") })
}
