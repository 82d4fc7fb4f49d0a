/*
 * Settles a task's coin principal against how much of it was completed, and gives the XP needed
 * per level. calculateTaskSettlement clamps its inputs, then works out reward and penalties
 * separately. It builds a base payout that includes either the reward or the low-completion
 * deduction, and finally subtracts the missed check-in penalty. Missed check-ins are counted by
 * the private helper, which is called twice with the same arguments.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.core.roundToCoins
import kotlin.math.max

object FinanceEngine {
    // Below 70% completion no reward is paid and 5% of the principal is deducted;
    // each missed check-in costs another 0.5% of the principal.
    fun calculateTaskSettlement(
        principal: Double,
        rate: Double,
        completionRate: Double,
        plannedCheckins: Int? = null,
        completedCheckins: Int? = null,
    ): TaskSettlementResult {
        val safePrincipal = principal.coerceAtLeast(0.0)
        val safeRate = rate.coerceAtLeast(0.0)
        val normalizedCompletion = completionRate.coerceIn(0.0, 1.0)
        // The reward is always computed and reported, but it is only added to the payout when
        // completion is at least 0.7.
        val reward = roundToCoins(safePrincipal * safeRate * normalizedCompletion)
        val lowCompletionPenalty = if (normalizedCompletion < 0.7) {
            roundToCoins(safePrincipal * 0.05)
        } else {
            0.0
        }
        val missedCheckinPenalty = calculateMissingCheckins(plannedCheckins, completedCheckins)
            .let { missed -> roundToCoins(missed * safePrincipal * 0.005) }
        val totalPenalty = roundToCoins(lowCompletionPenalty + missedCheckinPenalty)
        // Example before rounding: principal 100, rate 0.1, completion 0.5, 10 planned, 7
        // completed gives reward 5 (unpaid), low penalty 5, missed penalty 1.5, base 95, payout
        // 93.5; at completion 0.85 the base would be 108.5.
        val basePayout = if (normalizedCompletion < 0.7) {
            roundToCoins((safePrincipal - lowCompletionPenalty).coerceAtLeast(0.0))
        } else {
            roundToCoins(safePrincipal + reward)
        }
        return TaskSettlementResult(
            completionRate = normalizedCompletion,
            reward = reward,
            lowCompletionPenalty = lowCompletionPenalty,
            missedCheckinPenalty = missedCheckinPenalty,
            missedCheckins = calculateMissingCheckins(plannedCheckins, completedCheckins),
            penalty = totalPenalty,
            payout = roundToCoins((basePayout - missedCheckinPenalty).coerceAtLeast(0.0)),
        )
    }

    /**
     * Levels below 1 count as level 1, so levels 0 and 1 both need 800 XP and level 5 needs 4000.
     */
    fun xpRequired(level: Int): Int = max(level, 1) * 800

    // A missing completed count is treated as all check-ins done.
    private fun calculateMissingCheckins(
        planned: Int?,
        completed: Int?,
    ): Int {
        if (planned == null || planned <= 0) return 0
        // A negative completed count becomes 0, so every planned check-in counts as missed.
        val normalizedCompleted = max(completed ?: planned, 0)
        // Completed counts above planned are capped, so over-achieving yields 0 missed rather than
        // a negative count.
        return max(planned - minOf(normalizedCompleted, planned), 0)
    }
}
