/*
 * Connects the child home screen to navigation: ChildHomeRoute gets a callback that opens task
 * detail for a given task id.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import hong.writerpro.com.jinduoduo.presentation.child.home.ChildHomeRoute
import hong.writerpro.com.jinduoduo.presentation.child.taskdetail.ChildTaskDetailDestination

@Composable
internal fun ChildHomeDestinationContent(navController: NavHostController) {
    ChildHomeRoute(
        onOpenTaskDetail = remember(navController) {
            { taskId: String ->
                navController.navigate(ChildTaskDetailDestination.createRoute(taskId))
            }
        }
    )
}
