/*
 * Holds the id, title and subtitle shown for one selectable child option.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

data class ChildOptionUiState(
    val id: String,
    val title: String,
    val subtitle: String
)
