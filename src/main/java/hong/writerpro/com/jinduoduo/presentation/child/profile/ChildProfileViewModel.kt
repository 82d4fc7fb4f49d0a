/*
 * Turns the repository's family state into the child profile screen's display model. Each emission
 * of familyState goes through mapState, which reads the current child, asks LevelSystem and
 * FinanceEngine for rank and XP thresholds, counts plan tasks and builds the text fields and
 * milestone list. The result is held in a StateFlow that shows an empty ChildProfileUiState until
 * the first state arrives.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.logic.LevelSystem
import hong.writerpro.com.jinduoduo.domain.logic.starsForRank
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ChildProfileViewModel @Inject constructor(
    familyRepository: FamilyRepository,
) : ViewModel() {

    /**
     * Sharing stops five seconds after the last collector leaves, so a short gap such as a
     * configuration change keeps the upstream running.
     */
    val uiState: StateFlow<ChildProfileUiState> = familyRepository.familyState
        .map { state -> mapState(state) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ChildProfileUiState(),
        )

    private fun mapState(state: FamilyCloudState): ChildProfileUiState {
        val child = state.currentChild
        val rank = LevelSystem.rankFor(child.level)
        val rankProgressPair = LevelSystem.rankProgress(child.level)
        val nextRank = LevelSystem.nextRank(child.level)
        // Capped at maxLevel, so at the top level the target stays maxLevel.
        val nextLevelTarget = (child.level + 1).coerceAtMost(LevelSystem.maxLevel)
        // At maxLevel or above the remaining XP is 0, and a child already past the next threshold
        // also reads 0 rather than a negative value.
        val xpToNextLevel = if (child.level >= LevelSystem.maxLevel) {
            0
        } else {
            (FinanceEngine.xpRequired(nextLevelTarget) - child.xp).coerceAtLeast(0)
        }
        val currentLevelBaseXp = if (child.level == 1) 0 else FinanceEngine.xpRequired(child.level)
        val nextLevelBaseXp = FinanceEngine.xpRequired(child.level + 1)
        // Level 1 counts from 0 XP. With a base of 300, a next threshold of 500 and xp 400,
        // progress is 0.5. The divisor is kept at least 1, so equal thresholds cannot divide by
        // zero.
        val levelProgress = ((child.xp - currentLevelBaseXp).toFloat() /
                (nextLevelBaseXp - currentLevelBaseXp).coerceAtLeast(1)).coerceIn(0f, 1f)

        // Offered and ended tasks are left out of the plan count. A remaining task counts as done
        // once it is COMPLETED or has at least one approved check-in.
        val planTasks = state.activeTasks.filterNot { it.status == TaskStatus.OFFERED || it.status == TaskStatus.ENDED }
        val completedPlans = planTasks.count { it.status == TaskStatus.COMPLETED || it.approvedCheckins > 0 }
        val totalPlans = planTasks.size

        val hasLedger = state.activeTasks.isNotEmpty() || state.transactions.isNotEmpty()
        // With no tasks and no transactions the first label applies whatever the credit score.
        // Otherwise the thresholds are checked from the top down, so a score of 85 gets the label
        // for 80.
        val behaviorTag = when {
            !hasLedger -> "待建立"
            child.creditScore >= 90 -> "非常稳定"
            child.creditScore >= 80 -> "表现稳定"
            child.creditScore >= 70 -> "持续提升"
            else -> "需要陪伴"
        }
        val streakMilestones = listOf(
            3 to 100,
            7 to 200,
            10 to 300,
            15 to 500,
            21 to 800,
            25 to 1000,
            30 to 1500,
        )
        // A milestone counts as reached only once it is claimed, not when streakDays passes it.
        // With days 3 and 7 claimed, day 10 is the only current target; once all seven are
        // claimed, none is marked.
        val claimedMilestones = child.claimedStreakMilestones.toSet()
        // The first milestone not yet claimed is the current target
        val nextMilestone = streakMilestones.firstOrNull { (day, _) -> day !in claimedMilestones }
        return ChildProfileUiState(
            name = child.name,
            meta = "Lv.${child.level} · 连续打卡 ${child.streakDays} 天 · $behaviorTag",
            xp = child.xp,
            xpProgress = levelProgress,
            currentRankTitle = rank.title,
            rankProgressText = "${rankProgressPair.first}/${rankProgressPair.second}",
            weeklyPlanValueText = if (totalPlans == 0) "暂无计划" else "$completedPlans/$totalPlans",
            starsText = "${child.starsForRank(rank)}/${LevelSystem.maxStarsPerRank}",
            rankHintText = nextRank?.let { "再升 ${LevelSystem.levelsToNextRank(child.level)} 级可晋级 ${it.title}" } ?: "当前已达到最高段位",
            levelHintText = if (child.level >= LevelSystem.maxLevel) "已达到最高等级" else "距 Lv.$nextLevelTarget 还差 $xpToNextLevel XP",
            streakText = "${child.streakDays} 天",
            streakMilestones = streakMilestones.map { (day, xp) ->
                StreakMilestoneUiState(
                    day = day,
                    xp = xp,
                    isReached = day in claimedMilestones,
                    isCurrentTarget = nextMilestone?.first == day,
                )
            },
            nextLevel = nextLevelTarget,
            remainingXpToNextLevel = xpToNextLevel,
        )
    }
}
