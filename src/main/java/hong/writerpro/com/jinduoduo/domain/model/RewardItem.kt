/*
 * Redeemable reward with a cost; id defaults to a random UUID.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID

data class RewardItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val cost: Double,
    val category: RewardCategory
)
