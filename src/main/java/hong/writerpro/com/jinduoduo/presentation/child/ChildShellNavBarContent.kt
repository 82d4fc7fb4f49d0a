/*
 * Renders one navigation bar item per childDestinations entry, highlights the one matching
 * currentRoute, and switches tabs on click.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import hong.writerpro.com.jinduoduo.presentation.child.taskdetail.ChildTaskDetailDestination

@Composable
internal fun RowScope.ChildShellNavBarContent(
    currentRoute: String?,
    navController: NavHostController
) {
    childDestinations.forEach { destination ->
        // The task detail screen keeps the tasks tab highlighted
        val selected = if (destination.route == "child_tasks") {
            currentRoute == destination.route || currentRoute == ChildTaskDetailDestination.route
        } else {
            currentRoute == destination.route
        }
        // Keyed on navController and destination, so every item keeps a stable click lambda across
        // recompositions.
        val onClick = remember(navController, destination) {
            {
                navController.navigate(destination.route) {
                    // Popping to the graph's start destination keeps tab switches from stacking
                    // screens, and saveState keeps the popped screens' state.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // launchSingleTop avoids stacking a duplicate of the top tab, and restoreState
                    // brings back the state saved for that route.
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        NavigationBarItem(
            selected = selected,
            onClick = onClick,
            icon = { ChildDestinationIcon(destination = destination) },
            label = { ChildDestinationLabel(destination = destination) }
        )
    }
}
