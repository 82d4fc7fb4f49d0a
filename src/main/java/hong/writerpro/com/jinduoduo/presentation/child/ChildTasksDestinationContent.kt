/*
 * Connects the child task list to navigation: a task click opens the task detail screen for that
 * task's id.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import hong.writerpro.com.jinduoduo.presentation.child.taskdetail.ChildTaskDetailDestination
import hong.writerpro.com.jinduoduo.presentation.child.tasks.ChildTasksRoute

@Composable
internal fun ChildTasksDestinationContent(navController: NavHostController) {
    ChildTasksRoute(
        onTaskClick = remember(navController) {
            { taskId: String -> navController.navigate(ChildTaskDetailDestination.createRoute(taskId)) }
        }
    )
}
