package hong.writerpro.com.jinduoduo.domain.model

data class AccountAllocationConfig(
    val spendingRatio: Double,
    val investmentRatio: Double,
    val savingsRatio: Double
) {
    /**
     * Clamped at zero, so ratios summing above 1.0 give 0, never negative; Default gives about
     * 0.10.
     */
    val charityRatio: Double
        get() = (1.0 - spendingRatio - investmentRatio - savingsRatio).coerceAtLeast(0.0)

    companion object {
        // Default split. Charity takes whatever remains after the three ratios above.
        val Default = AccountAllocationConfig(
            spendingRatio = 0.40,
            investmentRatio = 0.30,
            savingsRatio = 0.20
        )
    }
}
