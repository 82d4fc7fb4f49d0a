/*
 * Builds the child home screen state by combining the family cloud state with the latest message
 * from FamilyRepository and mapping each combined emission into a ChildHomeUiState. The mapping
 * derives the greeting, level progress, account balances, a weekly plan summary, up to three quick
 * tasks and a "today" progress snapshot. The snapshot sorts tasks into approved, rejected and
 * pending buckets for the day and picks one status branch from their counts. Expected coins come
 * from each record's stored estimated gain, or from an estimate that compares task settlements
 * before and after the newest check-ins.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ChildHomeViewModel @Inject constructor(
    familyRepository: FamilyRepository
) : ViewModel() {
    /**
     * Recomputes whenever either source flow emits. The shared StateFlow keeps its upstream alive
     * for 5 seconds after the last collector leaves, so a brief UI recreation does not restart it.
     * Collectors see an empty ChildHomeUiState until the first combined value arrives.
     */
    val uiState: StateFlow<ChildHomeUiState> = combine(
        familyRepository.familyState,
        familyRepository.latestMessage
    ) { state, latestMessage ->
        state.toChildHomeUiState(latestMessage)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ChildHomeUiState()
    )

    private fun FamilyCloudState.toChildHomeUiState(latestMessage: String?): ChildHomeUiState {
        val child = currentChild
        val hasPerformanceRecord = activeTasks.isNotEmpty() || transactions.isNotEmpty()
        // A child with no active tasks and no transactions gets "待建立" whatever the score.
        // Otherwise the thresholds are checked from highest down, so a score of 85 falls to "表现稳定"
        // and a score of 69 falls to the else branch.
        val contractPerformance = when {
            !hasPerformanceRecord -> "待建立"
            child.creditScore >= 90 -> "非常稳定"
            child.creditScore >= 80 -> "表现稳定"
            child.creditScore >= 70 -> "持续提升"
            else -> "需要陪伴"
        }
        // The weekly plan leaves out tasks that are only offered or already ended. A task counts
        // as done once it is COMPLETED or has at least one approved check-in.
        val weeklyPlanTasks = activeTasks.filterNot { it.status == TaskStatus.OFFERED || it.status == TaskStatus.ENDED }
        val weeklyCompleted = weeklyPlanTasks.count {
            it.status == TaskStatus.COMPLETED || it.approvedCheckins > 0
        }
        val weeklyTotal = weeklyPlanTasks.size
        // Requires a non-zero total, so an empty week reads "本周还没有新计划" rather than as completed.
        val weeklyCompletedAll = weeklyTotal > 0 && weeklyCompleted >= weeklyTotal
        // "Today" is measured against the state's updatedAt timestamp, not the device clock.
        val todaySnapshot = buildTodayProgressSnapshot(activeTasks, updatedAt)
        // 等级区间：Lv1从0开始，其余等级下限取 xpRequired(level)
        val currentLevel = child.level
        val currentLevelXp = if (currentLevel == 1) 0 else FinanceEngine.xpRequired(currentLevel)
        val nextLevelXp = FinanceEngine.xpRequired(currentLevel + 1)
        // 计算当前等级进度
        val levelProgress = (child.xp - currentLevelXp).coerceAtLeast(0)
        // The floor of 1 keeps the division below from being by zero. For example, with bounds of
        // 100 and 250 and 175 xp, progress is 75/150 = 0.5. The result is then clamped to the
        // range 0 to 1.
        val levelRequired = (nextLevelXp - currentLevelXp).coerceAtLeast(1)
        return ChildHomeUiState(
            greeting = "你好，${child.name}",
            meta = "Lv.$currentLevel · 连续打卡 ${child.streakDays} 天 · 履约表现 $contractPerformance",
            weeklyPlanSummary = when {
                weeklyTotal == 0 -> "本周还没有新计划"
                weeklyCompletedAll -> "本周计划已完成（$weeklyCompleted/$weeklyTotal）"
                else -> "本周计划 $weeklyCompleted/$weeklyTotal"
            },
            xp = child.xp,
            xpProgress = (levelProgress.toFloat() / levelRequired.toFloat()).coerceIn(0f, 1f),
            accounts = listOf(
                ChildHomeAccountUiState("可用金币", toCoins(child.guaranteeBalance)),
                ChildHomeAccountUiState("进行中本金", toCoins(child.lockedPrincipalBalance)),
                ChildHomeAccountUiState("待兑付", toCoins(child.pendingPayoutBalance)),
                ChildHomeAccountUiState("已兑付", toCoins(child.settledPayoutBalance))
            ),
            todayStatusType = todaySnapshot.status,
            todayStatus = todaySnapshot.statusText,
            todayProgressCount = if (todaySnapshot.totalCount > 0) {
                "${todaySnapshot.submittedCount}/${todaySnapshot.totalCount}"
            } else {
                "—"
            },
            todayExpected = "预计累计 +${toCoins(todaySnapshot.expectedCoins)} 金币",
            showTodayExpected = todaySnapshot.expectedCoins > 0.009,
            todaySubtitle = todaySnapshot.subtitleText,
            todayProgressValue = todaySnapshot.progressValue,
            quickTasks = activeTasks.take(3).map { task ->
                val needsResubmit = task.status == TaskStatus.ACTIVE &&
                    task.lastRecordStatus == CheckinRecordStatus.REJECTED
                // Only the first three active tasks, in repository order, are shown. An ACTIVE
                // task whose last record was rejected is labelled "待重提" and reuses the FAILED
                // status type for styling.
                ChildQuickTaskUiState(
                    id = task.id,
                    title = task.title,
                    meta = "计划金币 ${task.principal.toInt()} · 完成奖励 ${(task.rewardRate * 100).toInt()}%",
                    category = task.category,
                    status = when {
                        needsResubmit -> "待重提"
                        task.status == TaskStatus.PENDING -> "待审核"
                        else -> task.status.title
                    },
                    statusType = if (needsResubmit) TaskStatus.FAILED else task.status
                )
            },
            latestMessage = latestMessage
        )
    }

    /**
     * True if either the latest record's submission time or the task's own submittedAt falls on
     * the same day as the reference timestamp.
     */
    private fun GrowthTask.isSubmittedToday(referenceDate: String): Boolean {
        return DateTimeUtils.isSameDay(lastRecordSubmittedAt, referenceDate) ||
            DateTimeUtils.isSameDay(submittedAt, referenceDate)
    }

    /**
     * Submission times also count as today's review, so a record submitted today is treated as
     * reviewed today even when its review timestamp falls on another day.
     */
    private fun GrowthTask.isReviewedToday(referenceDate: String): Boolean {
        return DateTimeUtils.isSameDay(lastRecordReviewedAt, referenceDate) ||
            DateTimeUtils.isSameDay(lastRecordSubmittedAt, referenceDate) ||
            DateTimeUtils.isSameDay(submittedAt, referenceDate)
    }

    /**
     * 预估本次新增打卡带来的金币增量：
     * - 新增打卡数取 pendingSubmittedCheckins；为 0 但最新记录为 APPROVED 时视为 1 次
     * - 比较新增前后的结算兑付额，取差值（不小于 0）
     */
    private fun estimatedIncrementalCoins(task: GrowthTask): Double {
        val newCheckins = when {
            task.pendingSubmittedCheckins > 0 -> task.pendingSubmittedCheckins
            task.lastRecordStatus == CheckinRecordStatus.APPROVED -> 1
            else -> 0
        }
        if (newCheckins <= 0) return 0.0

        val plannedCheckins = task.effectivePlannedCheckins
        val manualApprovedCount = task.approvedCheckins.coerceAtLeast(0)
            .coerceAtMost(task.maxReportableCheckins)
        // The earlier approved count removes the new check-ins and never drops below 0. Example:
        // with 5 planned, 3 approved and 1 new, the rate before is 2/5 = 0.4 and the rate after is
        // 3/5 = 0.6.
        val approvedBefore = (manualApprovedCount - newCheckins).coerceAtLeast(0)
        val completedBefore = approvedBefore.coerceAtMost(plannedCheckins).toDouble() / plannedCheckins
        val completedAfter = manualApprovedCount.coerceAtMost(plannedCheckins).toDouble() / plannedCheckins

        // Both settlements use the same principal, rate and plan, so their payout difference
        // isolates the effect of the new check-ins.
        val settlementBefore = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = completedBefore,
            completedCheckins = approvedBefore,
            plannedCheckins = plannedCheckins
        )
        val settlementAfter = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = completedAfter,
            completedCheckins = manualApprovedCount,
            plannedCheckins = plannedCheckins
        )

        // Any drop in payout is reported as zero gain, never as a loss.
        return (settlementAfter.payout - settlementBefore.payout).coerceAtLeast(0.0)
    }

    /**
     * 汇总今日进度：统计今日已通过、被拒绝、待审核的任务，以及预计新增金币。
     */
    private fun buildTodayProgressSnapshot(
        tasks: List<GrowthTask>,
        currentTimestamp: String
    ): TodayProgressSnapshot {
        // 今日已通过的记录
        val approvedToday = tasks.filter {
            (it.lastRecordStatus == CheckinRecordStatus.APPROVED && it.isReviewedToday(currentTimestamp)) ||
                (it.lastRecordStatus == null && it.status == TaskStatus.PENDING_SETTLEMENT && it.isReviewedToday(currentTimestamp))
        }
        // 今日被拒绝的记录
        val rejectedToday = tasks.filter {
            // Only the latest record's status is checked, so a task counts as rejected today only
            // while its newest record is REJECTED.
            it.lastRecordStatus == CheckinRecordStatus.REJECTED && it.isReviewedToday(currentTimestamp)
        }
        // 今日待审核的记录
        val pendingToday = tasks.filter {
            (it.lastRecordStatus == CheckinRecordStatus.PENDING && it.isSubmittedToday(currentTimestamp)) ||
                (it.status == TaskStatus.PENDING && it.isSubmittedToday(currentTimestamp))
        }

        // The buckets are reduced to sets of ids so that a task is counted once per bucket.
        val approvedIds = approvedToday.map { it.id }.toSet()
        val pendingCount = pendingToday.map { it.id }.toSet().size
        val rejectedCount = rejectedToday.map { it.id }.toSet().size
        val approvedCount = approvedIds.size
        // Offered, completed, ended and failed tasks do not count as work for today.
        val todoTaskIds = tasks.filter {
            it.status != TaskStatus.OFFERED &&
                it.status != TaskStatus.COMPLETED &&
                it.status != TaskStatus.ENDED &&
                it.status != TaskStatus.FAILED
        }.map { it.id }.toSet()
        // Tasks approved today are added back even if they have since become COMPLETED. Example:
        // two ACTIVE tasks plus one task approved today and now COMPLETED give a total of 3.
        val totalCount = (todoTaskIds + approvedIds).size
        // remainingCount ignores pending submissions, while notSubmittedCount subtracts them too.
        // With 4 total, 1 approved and 2 pending, these are 3 and 1.
        val remainingCount = maxOf(totalCount - approvedCount, 0)
        val notSubmittedCount = maxOf(totalCount - approvedCount - pendingCount, 0)
        val checklistProgress = if (totalCount > 0) {
            approvedCount.toFloat() / totalCount.toFloat()
        } else {
            0f
        }
        // A task's stored lastRecordEstimatedGain takes priority. The local estimate is used only
        // when that field is null, and negative values count as 0.
        val expectedCoins = (approvedToday + pendingToday).sumOf {
            (it.lastRecordEstimatedGain ?: estimatedIncrementalCoins(it)).coerceAtLeast(0.0)
        }

        // Branch order sets priority. Any rejection shows NEEDS_RETRY before the all-approved or
        // pending branches are checked, and NO_PLAN wins whenever nothing is counted.
        return when {
            totalCount == 0 -> TodayProgressSnapshot(
                status = ChildTodayProgressStatus.NO_PLAN,
                statusText = "无计划",
                subtitleText = "今天没有待执行的计划",
                expectedCoins = 0.0,
                progressValue = 0f,
                submittedCount = 0,
                totalCount = 0
            )

            // 有被拒绝的记录
            rejectedCount > 0 -> {
                // Example: with 1 rejected, 2 pending and 1 not yet submitted, the subtitle reads
                // "需重新提交 1 项，待家长确认 2 项，还剩 1 项".
                val sb = StringBuilder("需重新提交 $rejectedCount 项")
                if (pendingCount > 0) sb.append("，待家长确认 $pendingCount 项")
                if (notSubmittedCount > 0) sb.append("，还剩 $notSubmittedCount 项")
                TodayProgressSnapshot(
                    status = ChildTodayProgressStatus.NEEDS_RETRY,
                    statusText = "需补充",
                    subtitleText = sb.toString(),
                    expectedCoins = expectedCoins,
                    progressValue = checklistProgress.coerceIn(0f, 1f),
                    submittedCount = approvedCount,
                    totalCount = totalCount
                )
            }

            // 全部通过 - 状态已完成
            approvedCount >= totalCount -> TodayProgressSnapshot(
                status = ChildTodayProgressStatus.COMPLETED,
                statusText = "已完成",
                subtitleText = "今天的记录已全部通过",
                expectedCoins = expectedCoins,
                progressValue = 1f,
                submittedCount = approvedCount,
                totalCount = totalCount
            )

            // This branch is reached only when nothing was rejected and not every counted task is
            // approved yet.
            pendingCount > 0 -> TodayProgressSnapshot(
                status = ChildTodayProgressStatus.WAITING_APPROVAL,
                statusText = "待确认",
                subtitleText = when {
                    // Parts of the subtitle are chosen by which counts are non-zero. With 0
                    // approved and nothing left unsubmitted, the else text says every record is
                    // submitted.
                    approvedCount > 0 && notSubmittedCount > 0 -> {
                        "已通过 $approvedCount 项，待家长确认 $pendingCount 项，还剩 $notSubmittedCount 项"
                    }
                    approvedCount > 0 -> "已通过 $approvedCount 项，待家长确认 $pendingCount 项"
                    notSubmittedCount > 0 -> "已提交 $pendingCount 项，待家长确认，还剩 $notSubmittedCount 项"
                    else -> "已提交全部记录，待家长确认 $pendingCount 项"
                },
                expectedCoins = expectedCoins,
                progressValue = checklistProgress.coerceIn(0f, 1f),
                submittedCount = approvedCount,
                totalCount = totalCount
            )

            // This is reached with no pending or rejected records but some approvals. The
            // remaining count here includes all unapproved tasks.
            approvedCount > 0 -> TodayProgressSnapshot(
                status = ChildTodayProgressStatus.IN_PROGRESS,
                statusText = "进行中",
                subtitleText = "已通过 $approvedCount 项，还剩 $remainingCount 项",
                expectedCoins = expectedCoins,
                progressValue = checklistProgress.coerceIn(0f, 1f),
                submittedCount = approvedCount,
                totalCount = totalCount
            )

            else -> TodayProgressSnapshot(
                status = ChildTodayProgressStatus.IDLE,
                statusText = "待记录",
                subtitleText = "今天还没记录",
                expectedCoins = 0.0,
                progressValue = 0f,
                submittedCount = 0,
                totalCount = totalCount
            )
        }
    }
}
