/*
 * Emits one navigation bar item per entry of parentDestinations, in list order, marking the item
 * whose route equals the current route as selected and navigating to that item's route on click.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ParentNavBarItems(
    currentRoute: String,
    navigateToParentRoute: (String) -> Unit,
) {
    parentDestinations.forEach { destination ->
        val selected = currentRoute == destination.route
        NavigationBarItem(
            selected = selected,
            onClick = { navigateToParentRoute(destination.route) },
            icon = { ParentNavIcon(destination) },
            label = { ParentNavLabel(destination) },
        )
    }
}
