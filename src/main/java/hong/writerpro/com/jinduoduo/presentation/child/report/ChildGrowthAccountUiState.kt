/*
 * Immutable pair of display strings: a title and its ready-formatted value.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthAccountUiState(
    val title: String,
    val value: String
)
