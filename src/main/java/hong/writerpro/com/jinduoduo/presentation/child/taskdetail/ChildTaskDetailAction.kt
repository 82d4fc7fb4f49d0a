/*
 * Enumerates the three task detail actions: ACCEPT, SUBMIT and NONE.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

enum class ChildTaskDetailAction {
    ACCEPT,
    SUBMIT,
    NONE,
}
