/*
 * Holds a route pattern with a taskId placeholder, and createRoute fills it in, so "abc" gives
 * child_task_detail/abc.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

object ChildTaskDetailDestination {
    const val taskIdArg = "taskId"
    const val route = "child_task_detail/{$taskIdArg}"

    fun createRoute(taskId: String): String = "child_task_detail/$taskId"
}
