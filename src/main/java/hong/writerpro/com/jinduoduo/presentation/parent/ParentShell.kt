/*
 * Hosts the parent side of the app. One NavController, created here, feeds both the NavHost of
 * tabs and the bottom bar. The current back-stack entry decides which route is highlighted. Tab
 * switches from the bar and from the insights screen both go through navigateToParentRoute. Role
 * switching, sign-out and parent auth are only forwarded as callbacks.
 */
package hong.writerpro.com.jinduoduo.presentation.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import hong.writerpro.com.jinduoduo.presentation.components.AppGradientScaffold
import hong.writerpro.com.jinduoduo.presentation.parent.approval.ParentApprovalRoute
import hong.writerpro.com.jinduoduo.presentation.parent.editor.ParentTaskEditorRoute
import hong.writerpro.com.jinduoduo.presentation.root.AppUiState

/**
 * Parent mode: a title row with the switch to child mode, the tabs' NavHost and the nav bar.
 */
@Composable
fun ParentShell(
    appUiState: AppUiState,
    onSwitchRole: () -> Unit,
    onSignOutParent: () -> Unit,
    onRequireParentAuth: () -> Unit,
) {
    // rememberNavController keeps the same controller across recompositions, so the tab back stack
    // survives changes in appUiState.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The back-stack entry is null until the NavHost places its first entry, so the start route is
    // assumed for highlighting.
    val currentRoute = backStackEntry?.destination?.route ?: "parent_center"
    val navigateToParentRoute: (String) -> Unit = { route ->
        navController.navigate(route) {
            // Popping to the start destination leaves at most the start tab plus one entry and
            // saves the popped tab's state. launchSingleTop avoids a second copy when the current
            // tab is tapped again, and restoreState brings back a tab's saved state.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    AppGradientScaffold { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("家长端", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onSwitchRole) { Text("切换到孩子端") }
            }
            // weight(1f) gives the NavHost all the height between the title row and the navigation
            // bar.
            NavHost(
                navController = navController,
                startDestination = "parent_center",
                modifier = Modifier.weight(1f),
            ) {
                composable("parent_center") { entry ->
                    ParentCenterRouteEntry(
                        entry = entry,
                        uiState = appUiState,
                        onSignOutParent = onSignOutParent,
                        onOpenParentAuth = onRequireParentAuth,
                    )
                }
                // The editor and approval routes get their view models from their hiltViewModel
                // defaults, so nothing is passed in.
                composable("parent_editor") { ParentTaskEditorRoute() }
                composable("parent_approval") { ParentApprovalRoute() }
                composable("parent_insights") { entry -> ParentInsightsRouteEntry(entry, navigateToParentRoute) }
            }
            NavigationBar {
                ParentNavBarItems(currentRoute = currentRoute, navigateToParentRoute = navigateToParentRoute)
            }
        }
    }
}
