/*
 * Immutable title and value strings shown together as one detail tile.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthDetailTileUiState(
    val title: String,
    val value: String
)
