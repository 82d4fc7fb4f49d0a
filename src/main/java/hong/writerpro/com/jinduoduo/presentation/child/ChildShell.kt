/*
 * Lays out child mode as one column with three parts: a title row, a NavHost that fills the
 * remaining height, and a bottom nav bar. The title row holds a parent-access gate that leads back
 * to parent mode. The shell owns the NavController and passes it to the home and tasks screens,
 * which can then open other routes. It also hands the current route to the nav bar content.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import hong.writerpro.com.jinduoduo.presentation.child.report.ChildGrowthReportRoute
import hong.writerpro.com.jinduoduo.presentation.child.profile.ChildProfileRoute
import hong.writerpro.com.jinduoduo.presentation.child.rewards.RewardStoreRoute
import hong.writerpro.com.jinduoduo.presentation.child.taskdetail.ChildTaskDetailDestination
import hong.writerpro.com.jinduoduo.presentation.child.taskdetail.ChildTaskDetailRoute
import hong.writerpro.com.jinduoduo.presentation.components.AppGradientScaffold

/**
 * Child mode: a title row with the parent-access gate back to parent mode, the tabs' NavHost and
 * the nav bar.
 */
@Composable
fun ChildShell(onSwitchRole: () -> Unit) {
    val navController = rememberNavController()
    // Observing the back stack as state recomposes the shell on every navigation change, which
    // keeps currentRoute current.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // On the task detail screen this is the registered route pattern with its placeholder, not the
    // filled-in task id, because destination.route holds the pattern.
    val currentRoute = backStackEntry?.destination?.route

    AppGradientScaffold { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("孩子端", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The role switch is wired to onUnlocked rather than to a plain click, so it runs
                // only when the gate reports that it is unlocked.
                ParentAccessGateButton(label = "家长端", onUnlocked = onSwitchRole)
            }
            NavHost(
                navController = navController,
                startDestination = "child_home",
                modifier = Modifier.weight(1f),
            ) {
                composable("child_home") { ChildHomeDestinationContent(navController) }
                composable("child_tasks") { ChildTasksDestinationContent(navController) }
                // Registering the task id as a string argument lets navigation to this route carry
                // the id in its path.
                composable(
                    ChildTaskDetailDestination.route,
                    arguments = listOf(navArgument(ChildTaskDetailDestination.taskIdArg) { type = NavType.StringType }),
                ) { ChildTaskDetailRoute(onBack = { navController.popBackStack() }) }
                composable("child_rewards") { RewardStoreRoute() }
                composable("child_profile") { ChildProfileRoute() }
                composable("child_report") { ChildGrowthReportRoute() }
            }
            NavigationBar {
                ChildShellNavBarContent(currentRoute = currentRoute, navController = navController)
            }
        }
    }
}
