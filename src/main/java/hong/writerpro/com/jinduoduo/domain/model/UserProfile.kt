/*
 * Holds one user's identity, role, optional child login fields, progress counters, weekly
 * challenge state and four coin balances as an immutable record, changed only by building a new
 * instance with copy. totalCoins and the old-name aliases store nothing; each read recomputes them
 * from the four account fields, so they cannot drift apart.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID

/**
 * A profile built without an id gets a fresh random UUID, while copy keeps the existing id.
 */
data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val role: UserRole,
    val parentId: String? = null,
    val age: Int? = null,
    val childCode: String? = null,
    val childPin: String? = null,
    val isActive: Boolean = true,
    val level: Int = 1,
    val xp: Int = 0,
    /** 信用分。 */
    val creditScore: Int = 80,
    val streakDays: Int = 0,
    val lastCompletionDate: String? = null,
    val claimedStreakMilestones: List<Int> = emptyList(),
    /**
     * 每日打卡“经验快照”。
     *
     * 说明：
     * - key：日期；value：当日获得的经验。
     */
    val dailyCheckinXpAwards: Map<String, Int> = emptyMap(),
    /** 段位星级（按段位名称维护）。 */
    val rankStars: Map<String, Int> = emptyMap(),

    // 周目标挑战状态
    /** 本周开始日期。 */
    val weeklyGoalWeekStart: String? = null,
    /** 本周挑战进度。 */
    val weeklyGoalProgress: Int = 0,
    /** 本周挑战目标。 */
    val weeklyGoalTarget: Int = 0,
    /** 本周挑战对应的星级段位值。 */
    val weeklyGoalRankValue: Int? = null,
    /** 已发放挑战奖励的周开始日期。 */
    val weeklyGoalAwardedWeekStart: String? = null,

    // 金币账户
    /** 支出账户。 */
    val spendingAccount: Double = 0.0,
    /** 投资账户。 */
    val investmentAccount: Double = 0.0,
    /** 储蓄账户。 */
    val savingsAccount: Double = 0.0,
    /** 慈善账户。 */
    val charityAccount: Double = 0.0
) {
    /** 总金币 = 支出 + 投资 + 储蓄 + 慈善。 */
    val totalCoins: Double
        get() = spendingAccount + investmentAccount + savingsAccount + charityAccount

    // 旧命名的别名
    val guaranteeBalance: Double
        get() = spendingAccount
    /**
     * These aliases are read-only, so changing a balance under an old name means copying with the
     * new-named account field.
     */
    val lockedPrincipalBalance: Double
        get() = investmentAccount
    val pendingPayoutBalance: Double
        get() = savingsAccount
    val settledPayoutBalance: Double
        get() = charityAccount
}
