/*
 * Holds the screen state for the parent center: children, overview cards, plan details, payment
 * state, account deletion progress and a one-off message.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

/**
 * Every field has a default, so ParentCenterUiState() is an empty state with no children and
 * adding children disabled.
 */
data class ParentCenterUiState(
    val hasChildren: Boolean = false,
    val childrenCount: Int = 0,
    val children: List<ParentCenterChildUiState> = emptyList(),
    val overviewCards: List<ParentCenterOverviewUiState> = emptyList(),
    val canAddMoreChildren: Boolean = false,
    val canBatchAddChildren: Boolean = false,
    val childLimitHint: String? = null,
    val parentAccessEnabled: Boolean = false,
    val currentPlanTitle: String = "",
    val currentPlanSubtitle: String = "",
    val currentPlanTone: String = "PRIMARY",
    val currentPlanFeatures: List<ParentCenterPlanFeatureUiState> = emptyList(),
    val payment: ParentCenterPaymentUiState = ParentCenterPaymentUiState(),
    val isDeletingAccount: Boolean = false,
    val message: String? = null
)
