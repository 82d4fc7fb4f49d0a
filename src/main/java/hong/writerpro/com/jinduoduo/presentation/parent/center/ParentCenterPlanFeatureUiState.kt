/*
 * Holds one plan feature as a required title string paired with a required value string.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

data class ParentCenterPlanFeatureUiState(
    val title: String,
    val value: String
)
