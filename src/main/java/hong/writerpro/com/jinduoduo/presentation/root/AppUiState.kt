package hong.writerpro.com.jinduoduo.presentation.root

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserRole

/**
 * App 总入口状态。
 */
data class AppUiState(
    val currentRole: UserRole = UserRole.PARENT,
    val parentAuthenticated: Boolean = false,
    val childAuthenticated: Boolean = false,
    val parentEmail: String? = null,
    val childCode: String? = null,
    val familyCode: String = "",
    val subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE,
    val childLoginCandidates: List<ChildLoginCandidateUiState> = emptyList(),
    val latestMessage: String? = null,
)
