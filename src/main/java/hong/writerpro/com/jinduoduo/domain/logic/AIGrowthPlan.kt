/*
 * Pairs a profile with its per-track sections, flattens their templates in section order, and
 * supplies a fixed settlement-rule display string.
 */
package hong.writerpro.com.jinduoduo.domain.logic

data class AIGrowthPlan(
    val profile: AICoachProfile,
    val sections: List<GrowthInvestmentSection>
) {
    val allTemplates: List<TaskTemplate>
        get() = sections.flatMap { it.templates }

    val formulaText: String
        get() = "结算规则：投入金币 × 奖励比例 × 完成率；完成率 < 70% 时扣减投入金币 5%；每缺失 1 次打卡再扣减投入金币 0.5%"
}
