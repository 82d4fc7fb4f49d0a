/*
 * Display state for one child entry in the parent center, with active and selected kept as two
 * independent flags.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

data class ParentCenterChildUiState(
    val id: String,
    val name: String,
    val childCode: String,
    val ageText: String,
    val statusText: String,
    val isActive: Boolean,
    val isSelected: Boolean
)
