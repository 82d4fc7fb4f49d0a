/*
 * Lists the parent tabs, with two small composables that draw one tab's icon and label from a
 * ParentDestination.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The parent tabs, in nav-bar order. Each route must also be registered in ParentShell's NavHost.
 */
internal val parentDestinations = listOf(
    ParentDestination(route = "parent_center", label = "家长中心", icon = Icons.Filled.Person),
    ParentDestination(route = "parent_editor", label = "任务", icon = Icons.Filled.Edit),
    ParentDestination(route = "parent_approval", label = "审核", icon = Icons.Filled.TaskAlt),
    ParentDestination(route = "parent_insights", label = "洞察", icon = Icons.Filled.Insights),
)

@Composable
internal fun ParentNavIcon(destination: ParentDestination) {
    // The icon gets no content description, so the accessible name of a tab has to come from its
    // label.
    Icon(imageVector = destination.icon, contentDescription = null)
}

@Composable
internal fun ParentNavLabel(destination: ParentDestination) {
    // Shows the label string as is, which is the tab name set in parentDestinations.
    Text(destination.label)
}
