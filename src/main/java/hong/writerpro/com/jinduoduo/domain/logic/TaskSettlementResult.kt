/*
 * Holds the figures from settling a task: completion, reward, penalties, missed check-ins and
 * payout.
 */
package hong.writerpro.com.jinduoduo.domain.logic

data class TaskSettlementResult(
    val completionRate: Double,
    val reward: Double,
    val lowCompletionPenalty: Double,
    val missedCheckinPenalty: Double,
    val missedCheckins: Int,
    val penalty: Double,
    val payout: Double
)
