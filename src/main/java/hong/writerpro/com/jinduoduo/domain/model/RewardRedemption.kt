/*
 * A child's request for one reward item, with optional timestamps and a status that starts as
 * PENDING.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID

data class RewardRedemption(
    val id: String = UUID.randomUUID().toString(),
    val item: RewardItem,
    val childId: String,
    val requestedAt: String? = null,
    val approvedAt: String? = null,
    val status: RedemptionStatus = RedemptionStatus.PENDING
)
