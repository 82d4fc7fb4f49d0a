/*
 * Defines the child-mode tabs as one ordered list and adds two small composables that draw a tab's
 * icon and its label. Each of them takes the whole ChildDestination, so a tab's route, text and
 * icon all come from the single entry in childDestinations. The order of that list is the order
 * the tabs appear in.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The child tabs, in nav-bar order. Each route must also be registered in ChildShell's NavHost
 * ("child_tasks" is the route ChildShellNavBarContent expects).
 */
internal val childDestinations = listOf(
    ChildDestination(route = "child_home", label = "首页", icon = Icons.Filled.Home),
    ChildDestination(route = "child_tasks", label = "任务", icon = Icons.AutoMirrored.Filled.List),
    ChildDestination(route = "child_rewards", label = "商店", icon = Icons.Filled.ShoppingCart),
    ChildDestination(route = "child_report", label = "报告", icon = Icons.Filled.BarChart),
    ChildDestination(route = "child_profile", label = "我的", icon = Icons.Filled.Person),
)

@Composable
internal fun ChildDestinationIcon(destination: ChildDestination) {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(imageVector = destination.icon, contentDescription = null)
}

@Composable
internal fun ChildDestinationLabel(destination: ChildDestination) {
    // Shows the label exactly as it is stored in the destination.
    Text(destination.label)
}
