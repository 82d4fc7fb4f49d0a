/*
 * Checks the pure domain rules with no screen: task settlement and XP, the evidence a check-in
 * needs, whether a task counts as recorded today, and how levels map to ranks and stars. Each test
 * calls FinanceEngine, TaskRules, LevelSystem or UserProfile directly and pins exact values, so a
 * changed rate, threshold or cap fails here first.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun settlementPaysTheRewardFromSeventyPercentAndDeductsBelowIt() {
        // Full completion pays the principal plus the whole 10% reward: 200 + 20 = 220.
        assertEquals(220.0, FinanceEngine.calculateTaskSettlement(200.0, 0.1, 1.0).payout, 1e-9)
        // 200 + 14 reward, less 3 missed check-ins at 0.5% each.
        assertEquals(211.0, FinanceEngine.calculateTaskSettlement(200.0, 0.1, 0.7, 10, 7).payout, 1e-9)
        // No reward below 70%: 200 less 5% and 5 missed check-ins.
        val low = FinanceEngine.calculateTaskSettlement(200.0, 0.1, 0.5, 10, 5)
        assertEquals(185.0, low.payout, 1e-9)
        assertEquals(15.0, low.penalty, 1e-9)
        assertEquals(2400, FinanceEngine.xpRequired(3))
    }

    @Test
    fun evidenceFollowsTitleCategoryAndCreditAndRejectedRecordsDoNotCountToday() {
        fun task(title: String, category: TaskCategory) =
            GrowthTask(title = title, category = category, principal = 10.0, rewardRate = 0.1, durationDays = 3)
        // A title asking for a photo upload makes evidence required even for a reading task at the
        // highest credit, 100.
        assertEquals(EvidenceRequirement.REQUIRED, TaskRules.evidenceDecision(task("拍照上传错题", TaskCategory.READING), 100).requirement)
        // The auto-approval boundary lies between credit 89 and 90.
        assertTrue(TaskRules.evidenceDecision(task("每日阅读", TaskCategory.READING), 90).canAutoApproveWithoutPhoto)
        assertFalse(TaskRules.evidenceDecision(task("每日阅读", TaskCategory.READING), 89).canAutoApproveWithoutPhoto)
        assertEquals(EvidenceRequirement.RECOMMENDED, TaskRules.evidenceDecision(task("扫地", TaskCategory.CHORES), 100).requirement)

        val submitted = task("扫地", TaskCategory.CHORES).copy(submittedAt = DateTimeUtils.nowIso())
        assertTrue(TaskRules.hasRecordedTaskToday(submitted))
        // A rejected last record, or a submission dated the day before, does not count even though
        // submittedAt is set.
        assertFalse(TaskRules.hasRecordedTaskToday(submitted.copy(lastRecordStatus = CheckinRecordStatus.REJECTED)))
        assertFalse(TaskRules.hasRecordedTaskToday(submitted.copy(submittedAt = DateTimeUtils.daysAgo(1))))
    }

    @Test
    fun levelsMapToRanksAndStarsAreCapped() {
        assertEquals(GrowthRankTier.LV1, LevelSystem.rankFor(8))
        assertEquals(GrowthRankTier.LV2, LevelSystem.rankFor(9))
        assertEquals(GrowthRankTier.LV6, LevelSystem.rankFor(99))
        // Level 10 gives 2 to 8 and seven levels to the next rank, consistent with LV2 spanning
        // eight levels from 9 to 16.
        assertEquals(2 to 8, LevelSystem.rankProgress(10))
        assertEquals(7, LevelSystem.levelsToNextRank(10))
        // No next rank is reported for level 41, so null comes back.
        assertNull(LevelSystem.levelsToNextRank(41))
        val child = UserProfile(name = "小明", role = UserRole.CHILD, rankStars = mapOf("2" to 9))
        // Nine stars stored under rank key "2" come back capped at 5; a rank with no entry gives
        // 0.
        assertEquals(5, child.starsForRank(GrowthRankTier.LV2))
        assertEquals(0, child.starsForRank(GrowthRankTier.LV3))
    }
}
