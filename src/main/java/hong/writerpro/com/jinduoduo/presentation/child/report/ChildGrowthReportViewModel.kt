/*
 * Turns the family repository's state stream into one UI state for a child's growth report. Each
 * emission of familyState goes through mapState. mapState derives plan progress, rank and stars, a
 * credit summary, monthly dimension scores for the current month and the two before it, trend
 * lines against age benchmarks, coin balances, the ten newest evidence records and the first
 * twelve transactions. Monthly scores count only tasks with approved progress whose latest
 * lifecycle timestamp falls in that month. Each dimension score blends activity ratios with the
 * child's credit score.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.LevelSystem
import hong.writerpro.com.jinduoduo.domain.logic.starsForRank
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlin.math.round
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Holds no mutable state of its own. Everything is recomputed from the latest FamilyCloudState on
 * each emission.
 */
@HiltViewModel
class ChildGrowthReportViewModel @Inject constructor(
    familyRepository: FamilyRepository,
) : ViewModel() {

    /**
     * Shared by archive records and transactions. The month and day are unpadded and the clock is
     * 24-hour, so a time renders like 3月7日 09:05.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

    /**
     * The upstream flow stays collected for 5000 ms after the last subscriber leaves. Until the
     * first mapped value arrives, collectors see a default ChildGrowthReportUiState.
     */
    val uiState: StateFlow<ChildGrowthReportUiState> = familyRepository.familyState
        .map(::mapState)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ChildGrowthReportUiState(),
        )

    /**
     * A pure mapping except that it reads the current date, so the same state can give different
     * monthly figures once the month changes.
     */
    private fun mapState(state: FamilyCloudState): ChildGrowthReportUiState {
        val child = state.currentChild
        val rank = LevelSystem.rankFor(child.level)
        val rankProgress = LevelSystem.rankProgress(child.level)
        // Only these three statuses count toward the current plan. Tasks with other statuses still
        // feed the completed counts and archive below.
        val activeProgressTasks = state.activeTasks.filter { task ->
            task.status == TaskStatus.ACTIVE ||
                task.status == TaskStatus.PENDING ||
                task.status == TaskStatus.PENDING_SETTLEMENT
        }
        val activePlannedCheckins = activeProgressTasks.sumOf { it.effectivePlannedCheckins }
        // Capping at the planned count keeps the numerator within the denominator. A task with 9
        // approved check-ins on 7 planned contributes 7.
        val activeApprovedCheckins = activeProgressTasks.sumOf { task ->
            task.approvedCheckins.coerceAtMost(task.effectivePlannedCheckins)
        }
        // The empty check must come first, because all{} is true on an empty list and would
        // otherwise label it 本周计划. Mixed durations such as 7 and 30 days fall through to the last
        // branch.
        val weekLabel = when {
            activeProgressTasks.isEmpty() -> "当前没有进行中的成长计划"
            activeProgressTasks.all { it.durationDays <= 7 } -> "本周计划"
            activeProgressTasks.all { it.durationDays >= 28 } -> "月度计划"
            else -> "当前任务周期"
        }
        // Counts across every task in activeTasks, whatever its status, that is COMPLETED or has
        // at least one approved check-in.
        val completedTasksCount = state.activeTasks.count(::hasApprovedProgress)
        // Taken from the system clock in the default time zone.
        val currentMonth = YearMonth.now()
        val monthlyCompletedCount = completedTasksInMonth(state.activeTasks, currentMonth).size
        val performance = performanceSummary(child.creditScore, completedTasksCount)
        val monthlyReports = buildRecentMonthlyReports(state)
        // The last entry is the current month, because buildRecentMonthlyReports orders months
        // from oldest to newest.
        val currentMonthReport = monthlyReports.lastOrNull()

        return ChildGrowthReportUiState(
            supportsReports = state.subscriptionPlan.includesReports,
            rankTitle = rank.title,
            levelStarsText = "Lv.${child.level} · ${child.starsForRank(rank)}/${LevelSystem.maxStarsPerRank} 星",
            rankProgressText = "${rankProgress.first}/${rankProgress.second}",
            summaryMetrics = listOf(
                ChildGrowthSummaryMetricUiState(
                    title = "当前计划",
                    value = if (activeProgressTasks.isEmpty()) {
                        "暂无计划"
                    } else {
                        "$activeApprovedCheckins/$activePlannedCheckins"
                    },
                    subtitle = weekLabel,
                    tone = "PRIMARY",
                ),
                ChildGrowthSummaryMetricUiState(
                    title = "连续打卡",
                    value = "${child.streakDays} 天",
                    subtitle = "保持连续性会提升坚持力",
                    tone = "GREEN",
                ),
                ChildGrowthSummaryMetricUiState(
                    title = "信用表现",
                    value = performance.first,
                    subtitle = performance.second,
                    tone = performance.third,
                ),
            ),
            detailTiles = listOf(
                ChildGrowthDetailTileUiState(title = "成长段位", value = rank.title),
                ChildGrowthDetailTileUiState(
                    title = "段位星级",
                    value = "${child.starsForRank(rank)}/${LevelSystem.maxStarsPerRank}",
                ),
                ChildGrowthDetailTileUiState(title = "累计 XP", value = "${child.xp}"),
                ChildGrowthDetailTileUiState(title = "累计完成", value = "$completedTasksCount 项"),
                ChildGrowthDetailTileUiState(title = "本月完成", value = "$monthlyCompletedCount 项"),
                ChildGrowthDetailTileUiState(
                    title = "段位进度",
                    value = "${rankProgress.first}/${rankProgress.second}",
                ),
            ),
            monthlyPeriodText = currentMonthReport?.periodText.orEmpty(),
            overallScoreText = currentMonthReport?.overallScore?.toScoreText().orEmpty(),
            monthlyMetrics = currentMonthReport?.metrics.orEmpty().map { metric ->
                ChildGrowthMonthlyMetricUiState(
                    title = metric.dimension.title,
                    scoreText = metric.score.toScoreText(),
                    benchmarkText = "基准 ${benchmarkScore(metric.dimension, child.age).toScoreText()}",
                    tone = dimensionTone(metric.dimension),
                )
            },
            monthLabels = monthlyReports.map(::monthLabelShort),
            trendSeries = buildTrendSeries(monthlyReports, child.age),
            accountMetrics = listOf(
                ChildGrowthAccountUiState("总金币", child.totalCoins.toCoins()),
                ChildGrowthAccountUiState("可用金币", child.guaranteeBalance.toCoins()),
                ChildGrowthAccountUiState("进行中本金", child.lockedPrincipalBalance.toCoins()),
                ChildGrowthAccountUiState("待兑付", child.pendingPayoutBalance.toCoins()),
                ChildGrowthAccountUiState("已兑付", child.settledPayoutBalance.toCoins()),
            ),
            archiveRecords = buildArchiveRecords(state.activeTasks),
            transactions = state.transactions.take(12).map(::mapTransaction),
        )
    }

    /**
     * Pairs every evidence record with its task and sorts by approvedAt, or submittedAt when that
     * is null. It then keeps the newest ten. Records whose timestamp does not parse sort after all
     * dated ones and show 刚刚.
     */
    private fun buildArchiveRecords(
        activeTasks: List<GrowthTask>,
    ): List<ChildGrowthArchiveRecordUiState> =
        activeTasks
            .flatMap { task -> task.evidenceRecords.map { record -> task to record } }
            .sortedByDescending { (_, record) ->
                DateTimeUtils.parse(record.approvedAt ?: record.submittedAt)
            }
            .take(10)
            .map { (task, record) ->
                val time = DateTimeUtils.parse(record.approvedAt ?: record.submittedAt)
                val metaParts = buildList {
                    // A recordedCheckins of zero or less is shown as 1.
                    add("新增 ${record.recordedCheckins.coerceAtLeast(1)} 次记录")
                    // The gain part is added only when estimatedGain is present and above zero.
                    record.estimatedGain?.takeIf { it > 0.0 }
                        ?.let { gain -> add("预计 +${gain.toCoins()} 金币") }
                    if (record.allImageUrls.isNotEmpty()) {
                        add("${record.allImageUrls.size} 张凭证")
                    }
                }.joinToString(" · ")
                ChildGrowthArchiveRecordUiState(
                    id = record.id,
                    taskTitle = task.title,
                    timeText = time?.format(timeFormatter) ?: "刚刚",
                    summaryText = metaParts,
                    note = record.note,
                    imageUrls = record.allImageUrls,
                )
            }

    /**
     * The order is two months back, one month back, then now. If the current month is March, this
     * gives January, February and March, and monthLabels and the trend values follow that order.
     */
    private fun buildRecentMonthlyReports(state: FamilyCloudState): List<MonthlyReportSnapshot> =
        listOf(2L, 1L, 0L).map { monthsBack ->
            buildMonthlyReport(state, YearMonth.now().minusMonths(monthsBack))
        }

    private fun buildMonthlyReport(
        state: FamilyCloudState,
        month: YearMonth,
    ): MonthlyReportSnapshot {
        val child = state.currentChild
        // The month's qualifying tasks are computed once and shared by all five dimensions.
        val monthlyCompleted = completedTasksInMonth(state.activeTasks, month)

        val learningScore = scoreForDimension(
            tasks = monthlyCompleted,
            categories = setOf(TaskCategory.STUDY),
            targetCompletions = 8,
            targetActiveDays = 6,
            creditScore = child.creditScore,
        )
        val exerciseScore = scoreForDimension(
            tasks = monthlyCompleted,
            categories = setOf(TaskCategory.EXERCISE),
            targetCompletions = 8,
            targetActiveDays = 6,
            creditScore = child.creditScore,
        )
        val readingScore = scoreForDimension(
            tasks = monthlyCompleted,
            categories = setOf(TaskCategory.READING),
            targetCompletions = 8,
            targetActiveDays = 6,
            creditScore = child.creditScore,
        )
        // Three categories are pooled into this one dimension, with lower targets of 6 completions
        // and 5 active days.
        val responsibilityScore = scoreForDimension(
            tasks = monthlyCompleted,
            categories = setOf(TaskCategory.CHORES, TaskCategory.CHARACTER, TaskCategory.SOCIAL),
            targetCompletions = 6,
            targetActiveDays = 5,
            creditScore = child.creditScore,
        )
        // Streak and weekly goal come from the child's current values, so every month gets the
        // same inputs for them. Only the task count differs per month.
        val persistenceScore = persistenceScore(
            tasks = monthlyCompleted,
            streakDays = child.streakDays,
            weeklyGoalProgress = child.weeklyGoalProgress,
            weeklyGoalTarget = child.weeklyGoalTarget,
            creditScore = child.creditScore,
        )

        // This order is the order shown in monthlyMetrics.
        val metrics = listOf(
            DimensionScoreSnapshot(GrowthReportDimensionUi.LEARNING, learningScore),
            DimensionScoreSnapshot(GrowthReportDimensionUi.EXERCISE, exerciseScore),
            DimensionScoreSnapshot(GrowthReportDimensionUi.READING, readingScore),
            DimensionScoreSnapshot(GrowthReportDimensionUi.RESPONSIBILITY, responsibilityScore),
            DimensionScoreSnapshot(GrowthReportDimensionUi.PERSISTENCE, persistenceScore),
        )

        // The overall score averages the five already-rounded scores and then rounds again to one
        // decimal.
        return MonthlyReportSnapshot(
            month = month,
            periodText = "${month.year} 年 ${month.monthValue} 月",
            metrics = metrics,
            overallScore = metrics.map { it.score }.average().roundToOne(),
        )
    }

    private fun scoreForDimension(
        tasks: List<GrowthTask>,
        categories: Set<TaskCategory>,
        targetCompletions: Int,
        targetActiveDays: Int,
        creditScore: Int,
    ): Double {
        val filteredTasks = tasks.filter { it.category in categories }
        val completedCount = filteredTasks.size
        // Active days are the distinct calendar dates of each task's reference timestamp, taken in
        // that timestamp's own offset.
        val activeDays = filteredTasks
            .mapNotNull(::progressReferenceDate)
            .map { it.toLocalDate() }
            .distinct()
            .count()
        val completionRate = if (filteredTasks.isEmpty()) {
            0.0
        } else {
            // The completion rate is the mean of per-task progress rates, each between 0 and 1.
            filteredTasks.sumOf(::taskProgressRate) / filteredTasks.size
        }
        // The tasks come from completedTasksInMonth, so any non-empty category already has
        // evidence. An empty category scores 0.0 instead of receiving the credit share alone.
        val hasEvidence = completedCount > 0 || activeDays > 0 || completionRate > 0.0

        if (!hasEvidence) {
            return 0.0
        }

        // coerceAtLeast(1) prevents division by zero for a zero target. Each ratio saturates at
        // 1.0.
        val frequencyScore = (completedCount.toDouble() / targetCompletions.coerceAtLeast(1))
            .coerceAtMost(1.0)
        val consistencyScore = (activeDays.toDouble() / targetActiveDays.coerceAtLeast(1))
            .coerceAtMost(1.0)
        val completionScore = completionRate.coerceIn(0.0, 1.0)
        // Worked example: 4 of 8 completions gives 0.5, 3 of 6 days gives 0.5 and full completion
        // gives 1.0. That blends to (0.275 + 0.125 + 0.2) × 100 = 60. With credit 80 the result is
        // 51 + 12 = 63.0.
        val blended = (frequencyScore * 0.55 + consistencyScore * 0.25 + completionScore * 0.2) * 100
        // Activity makes up 85% of the score, the credit score the remaining 15%.
        return (blended * 0.85 + creditScore * 0.15)
            .coerceIn(0.0, 100.0)
            .roundToOne()
    }

    private fun persistenceScore(
        tasks: List<GrowthTask>,
        streakDays: Int,
        weeklyGoalProgress: Int,
        weeklyGoalTarget: Int,
        creditScore: Int,
    ): Double {
        // With no tasks, no streak and no weekly progress, the score is 0.0 rather than the credit
        // share alone.
        val hasEvidence = tasks.isNotEmpty() || streakDays > 0 || weeklyGoalProgress > 0
        if (!hasEvidence) {
            return 0.0
        }
        // A 21-day streak or 18 qualifying tasks each reach the full sub-score.
        val streakScore = (streakDays / 21.0).coerceAtMost(1.0)
        val completionScore = (tasks.size / 18.0).coerceAtMost(1.0)
        val weeklyGoalScore = (weeklyGoalProgress.toDouble() / weeklyGoalTarget.coerceAtLeast(1))
            .coerceAtMost(1.0)
        // Worked example: a streak of 7, 6 tasks and weekly goal 3/5 give (0.15 + 0.1167 + 0.12) ×
        // 100 ≈ 38.67. With credit 90 that becomes 32.87 + 13.5 = 46.37, which rounds to 46.4.
        val blended = (streakScore * 0.45 + completionScore * 0.35 + weeklyGoalScore * 0.2) * 100
        return (blended * 0.85 + creditScore * 0.15)
            .coerceIn(0.0, 100.0)
            .roundToOne()
    }

    /**
     * Builds four series and leaves out responsibility. first{} would throw if a report lacked a
     * dimension, but buildMonthlyReport always adds all five. The benchmark line is flat because
     * age is the same for every month.
     */
    private fun buildTrendSeries(
        reports: List<MonthlyReportSnapshot>,
        age: Int?,
    ): List<ChildGrowthTrendSeriesUiState> {
        val dimensions = listOf(
            GrowthReportDimensionUi.LEARNING,
            GrowthReportDimensionUi.EXERCISE,
            GrowthReportDimensionUi.READING,
            GrowthReportDimensionUi.PERSISTENCE,
        )
        return dimensions.map { dimension ->
            ChildGrowthTrendSeriesUiState(
                title = dimension.title,
                tone = dimensionTone(dimension),
                values = reports.map { report ->
                    report.metrics.first { it.dimension == dimension }.score.toFloat()
                },
                benchmarkValues = reports.map { benchmarkScore(dimension, age).toFloat() },
            )
        }
    }

    /**
     * A task with no parseable date is never placed in any month.
     */
    private fun completedTasksInMonth(
        tasks: List<GrowthTask>,
        month: YearMonth,
    ): List<GrowthTask> =
        tasks.filter { task ->
            hasApprovedProgress(task) && progressReferenceDate(task)?.toLocalDate()?.let { date ->
                YearMonth.from(date) == month
            } == true
        }

    /**
     * A task counts as soon as any check-in is approved, even if it is not yet COMPLETED.
     */
    private fun hasApprovedProgress(task: GrowthTask): Boolean =
        task.status == TaskStatus.COMPLETED || task.approvedCheckins > 0

    // Latest parseable timestamp among the task's lifecycle dates.
    private fun progressReferenceDate(task: GrowthTask): OffsetDateTime? =
        listOf(
            task.completedAt,
            task.lastApprovedRecordAt,
            task.lastRecordReviewedAt,
            task.lastRecordSubmittedAt,
            task.acceptedAt,
            task.createdAt,
        ).mapNotNull(DateTimeUtils::parse).maxOrNull()

    /**
     * When completedCheckins is null, a COMPLETED task counts as fully done and any other task
     * counts as zero. The result is clamped to [0, planned], so 5 done on 4 planned gives 1.0. A
     * planned count of 0 is treated as 1.
     */
    private fun taskProgressRate(task: GrowthTask): Double {
        val planned = task.effectivePlannedCheckins.coerceAtLeast(1)
        val completed = task.completedCheckins ?: if (task.status == TaskStatus.COMPLETED) {
            planned
        } else {
            0
        }
        return completed.coerceAtLeast(0).coerceAtMost(planned).toDouble() / planned
    }

    /**
     * The triple holds label, subtitle and tone. The zero-task branch wins even with a high credit
     * score. Thresholds are inclusive, so a score of exactly 80 is 表现稳定.
     */
    private fun performanceSummary(
        creditScore: Int,
        completedTasksCount: Int,
    ): Triple<String, String, String> = when {
        completedTasksCount == 0 -> Triple("观察中", "先完成几个任务，系统再给出稳定判断", "GOLD")
        creditScore >= 90 -> Triple("表现优秀", "当前信用分 $creditScore", "GREEN")
        creditScore >= 80 -> Triple("表现稳定", "当前信用分 $creditScore", "PRIMARY")
        creditScore >= 70 -> Triple("持续提升", "当前信用分 $creditScore", "GOLD")
        else -> Triple("需要关注", "当前信用分 $creditScore", "RED")
    }

    private fun benchmarkScore(
        dimension: GrowthReportDimensionUi,
        age: Int?,
    ): Double {
        // A missing age defaults to 8. Ages are clamped to 6..18, so an age of 20 is treated as
        // 18.
        val boundedAge = (age ?: 8).coerceIn(6, 18)
        // Worked example: age 13 with reading gives 79 + 2 = 81.0. With these bases, results stay
        // between 74 and 84, inside the 60..96 clamp.
        val ageAdjustment = when (boundedAge) {
            in 6..8 -> -2.0
            in 9..11 -> 0.0
            in 12..14 -> 2.0
            else -> 4.0
        }
        val base = when (dimension) {
            GrowthReportDimensionUi.LEARNING -> 80.0
            GrowthReportDimensionUi.EXERCISE -> 78.0
            GrowthReportDimensionUi.READING -> 79.0
            GrowthReportDimensionUi.RESPONSIBILITY -> 77.0
            GrowthReportDimensionUi.PERSISTENCE -> 76.0
        }
        return (base + ageAdjustment).coerceIn(60.0, 96.0).roundToOne()
    }

    /**
     * Tone names are plain strings consumed by the UI. The same tone is used for a dimension's
     * monthly metric and its trend series.
     */
    private fun dimensionTone(dimension: GrowthReportDimensionUi): String = when (dimension) {
        GrowthReportDimensionUi.LEARNING -> "PRIMARY"
        GrowthReportDimensionUi.EXERCISE -> "GREEN"
        GrowthReportDimensionUi.READING -> "GOLD"
        GrowthReportDimensionUi.RESPONSIBILITY -> "BLUE"
        GrowthReportDimensionUi.PERSISTENCE -> "PURPLE"
    }

    /**
     * Yields a label such as 3月, without the year.
     */
    private fun monthLabelShort(report: MonthlyReportSnapshot): String =
        "${report.month.monthValue}月"

    /**
     * A zero amount counts as positive and gets a plus prefix. Negative amounts are passed to
     * toCoins with no prefix added here.
     */
    private fun mapTransaction(
        transaction: CoinTransaction,
    ): ChildGrowthTransactionUiState {
        val time = DateTimeUtils.parse(transaction.createdAt)
        return ChildGrowthTransactionUiState(
            id = transaction.id,
            title = transaction.title,
            timeText = time?.format(timeFormatter) ?: "刚刚记录",
            amountText = if (transaction.amount >= 0) {
                "+${transaction.amount.toCoins()}"
            } else {
                transaction.amount.toCoins()
            },
            isPositive = transaction.amount >= 0,
        )
    }

    /**
     * kotlin.math.round sends ties to the even neighbour, so 0.25 becomes 2.5 after scaling,
     * rounds to 2 and gives 0.2.
     */
    private fun Double.roundToOne(): Double = round(this * 10.0) / 10.0

    /**
     * Uses the default locale, so the decimal separator follows the device settings.
     */
    private fun Double.toScoreText(): String = String.format("%.1f", this)
}
