/*
 * Groups a plan track's templates with a monthly principal and average rate. expectedPayoutAt85
 * re-runs the settlement on every read, at 85% completion and without any check-in penalty.
 */
package hong.writerpro.com.jinduoduo.domain.logic

data class GrowthInvestmentSection(
    val track: PlanTrack,
    val templates: List<TaskTemplate>,
    val monthlyPrincipal: Double,
    val averageRate: Double,
) {
    val expectedPayoutAt85: Double
        get() = FinanceEngine.calculateTaskSettlement(monthlyPrincipal, averageRate, 0.85).payout
}
