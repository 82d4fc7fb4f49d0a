/*
 * Possible states of a reward redemption; RewardRedemption defaults to PENDING.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class RedemptionStatus {
    PENDING,
    APPROVED,
    REJECTED
}
