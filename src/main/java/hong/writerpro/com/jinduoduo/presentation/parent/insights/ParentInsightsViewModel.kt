/*
 * Builds the parent-facing growth insights screen for the selected child by combining the
 * repository's family state with a small local UI state, and recomputes everything on each
 * emission. mapState derives a weekly snapshot, three monthly reports scored across five
 * dimensions, risk alerts and task suggestions that can be published, then formats them into UI
 * models whose tones are enum names. User actions only update the local state or call the
 * repository. Reports depend on the current clock, so the same family data can give different
 * output on different days. Publishing rebuilds the suggestions from the repository's latest value
 * and matches them by id.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.AICoachProfile
import hong.writerpro.com.jinduoduo.domain.logic.AIGrowthCoachEngine
import hong.writerpro.com.jinduoduo.domain.logic.CoachGoal
import hong.writerpro.com.jinduoduo.domain.logic.CoachPreferenceStyle
import hong.writerpro.com.jinduoduo.domain.logic.GrowthDimension
import hong.writerpro.com.jinduoduo.domain.logic.TaskLibrary300
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ParentInsightsViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {

    /**
     * Screen-only state that the repository does not hold: the selected scope, the expanded
     * suggestion ids and a one-off message. Every change here re-runs mapState through the combine
     * below.
     */
    private val localState = MutableStateFlow(ParentInsightsLocalState())

    /**
     * Recomputes the whole UI state whenever either source emits. WhileSubscribed(5_000) keeps the
     * upstream collection alive for five seconds after the last collector leaves, so a brief
     * resubscription does not restart it. Until the first combined value arrives, collectors see a
     * default ParentInsightsUiState.
     */
    val uiState: StateFlow<ParentInsightsUiState> = combine(
        familyRepository.familyState,
        localState
    ) { familyState, localState ->
        mapState(familyState = familyState, localState = localState)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ParentInsightsUiState()
    )

    /**
     * Switching scope collapses every suggestion card and drops any pending message, so expansion
     * never carries over between the weekly and monthly views.
     */
    fun setScope(scope: InsightScopeUi) {
        localState.update {
            it.copy(
                scope = scope,
                expandedSuggestionIds = emptySet(),
                message = null
            )
        }
    }

    fun selectChild(childId: String) {
        // Local state changes only when the repository reports a successful switch. The name is
        // read from the repository's current value right after the call, and the expanded cards
        // are cleared because suggestion ids belong to the previous child's data.
        if (familyRepository.selectChild(childId)) {
            val name = familyRepository.familyState.value.currentChild.name
            localState.update {
                it.copy(
                    expandedSuggestionIds = emptySet(),
                    message = "已切换到 $name 的成长洞察"
                )
            }
        }
    }

    fun toggleSuggestionExpanded(suggestionId: String) {
        localState.update { local ->
            val expanded = local.expandedSuggestionIds.toMutableSet()
            // Set.add returns false when the id is already present, which turns this into a
            // toggle: a second tap removes the id again.
            if (!expanded.add(suggestionId)) {
                expanded.remove(suggestionId)
            }
            local.copy(expandedSuggestionIds = expanded)
        }
    }

    fun publishSuggestion(suggestionId: String) {
        // Suggestions are not cached. They are rebuilt from the repository's current value and
        // matched by id. If the data changed after the card was rendered and that id is no longer
        // produced, the call returns without doing anything.
        val familyState = familyRepository.familyState.value
        val suggestion = buildActionableSuggestions(familyState).firstOrNull { it.id == suggestionId } ?: return
        viewModelScope.launch {
            // runCatching turns any exception from publishTask into a message. On success, the
            // returned result becomes the message and all cards collapse. On failure, the expanded
            // set is kept, and a fixed text is used when the exception carries no message.
            runCatching {
                familyRepository.publishTask(
                    TaskPublishDraft(
                        title = suggestion.taskTitle,
                        category = suggestion.category,
                        principal = suggestion.principal,
                        rewardRate = suggestion.rewardRate,
                        durationDays = suggestion.durationDays,
                        supplementaryCheckinLimit = suggestion.supplementaryCheckinLimit,
                        sourceTemplateKey = suggestion.sourceTemplateKey
                    )
                )
            }.onSuccess { result ->
                localState.update { it.copy(expandedSuggestionIds = emptySet(), message = result) }
            }.onFailure { error ->
                localState.update { it.copy(message = error.message ?: "发布建议任务失败") }
            }
        }
    }

    fun clearMessage() {
        localState.update { it.copy(message = null) }
    }

    internal fun mapState(
        familyState: FamilyCloudState,
        localState: ParentInsightsLocalState
    ): ParentInsightsUiState {
        // With no children there is no current child to report on. Only the flag and any pending
        // message are set, and every other field keeps its default.
        if (familyState.children.isEmpty()) {
            return ParentInsightsUiState(
                hasChildren = false,
                message = localState.message
            )
        }

        val currentChild = familyState.currentChild
        // The weekly and monthly data are built even on plans without reports, because the hero
        // pills and free overview metrics read from them.
        val weeklyReport = buildWeeklyReport(familyState)
        val monthlyReports = buildRecentMonthlyReports(familyState)
        // buildRecentMonthlyReports always returns exactly three reports, oldest first, so last()
        // is the current month and cannot throw.
        val currentMonthlyReport = monthlyReports.last()
        val riskAlerts = buildRiskAlerts(familyState, monthlyReports)
        // buildActionableSuggestions builds its monthly reports independently from the same family
        // state; its drafts feed both the hero suggestion count and the monthly cards.
        val suggestionDrafts = buildActionableSuggestions(familyState)
        // Each draft becomes a card. The reward rate is shown as a rounded percentage, so 0.06
        // gives "6%". isExpanded is looked up in the local set, so expansion survives
        // recomputation as long as the id stays the same.
        val suggestionCards = suggestionDrafts.map { draft ->
            InsightSuggestionUiState(
                id = draft.id,
                title = draft.title,
                badgeText = draft.presentationMode.title,
                headlineText = draft.headlineText,
                reasonSummary = draft.reasonSummary,
                evidence = draft.evidence,
                taskTitle = draft.taskTitle,
                categoryTitle = draft.category.title,
                durationText = "${draft.durationDays} 天",
                rewardText = "${(draft.rewardRate * 100).roundToInt()}%",
                principalText = toCoins(draft.principal),
                prescription = draft.prescription,
                expectedOutcome = draft.expectedOutcome,
                tone = toneToName(suggestionTone(draft.presentationMode, draft.severity)),
                isExpanded = draft.id in localState.expandedSuggestionIds
            )
        }

        val scope = localState.scope
        // Without reports in the plan the screen is locked, and both weeklyInsights and
        // monthlyInsights below are null.
        val includesReports = familyState.subscriptionPlan.includesReports
        // The weekly/monthly choice drives only the hero period, subtitle, summary pills and
        // locked previews. When the plan allows, the detailed weekly and monthly sections are both
        // built regardless of scope.
        val scopeDescription = if (scope == InsightScopeUi.WEEKLY) {
            "这一周的执行节奏、计划完成度和审核状态"
        } else {
            "这一月的成长分、风险点和建议任务"
        }

        return ParentInsightsUiState(
            hasChildren = true,
            supportsReports = includesReports,
            canShowUpgradeBar = !includesReports,
            currentPlan = familyState.subscriptionPlan,
            scope = scope,
            childName = currentChild.name,
            heroPeriodText = if (scope == InsightScopeUi.WEEKLY) weeklyReport.periodText else currentMonthlyReport.periodText,
            heroSubtitleText = scopeDescription,
            children = familyState.children
                .sortedWith(compareBy<UserProfile> { it.name }.thenBy { it.id })
                .map { child ->
                    ParentInsightChildUiState(
                        childId = child.id,
                        name = child.name,
                        subtitle = buildChildSubtitle(child),
                        isSelected = child.id == currentChild.id
                    )
                },
            heroSummaries = if (scope == InsightScopeUi.WEEKLY) {
                // Weekly pills show goal progress as progress/target, active days this week and
                // the report's attentionCount. The first and last pills are tinted by the weekly
                // status.
                listOf(
                    InsightSummaryPillUiState("周目标", "${weeklyReport.goalProgress}/${weeklyReport.goalTarget}", toneToName(weeklyStatusTone(weeklyReport.status))),
                    InsightSummaryPillUiState("活跃天数", weeklyReport.activeDays.toString(), toneToName(InsightTone.GREEN)),
                    InsightSummaryPillUiState("提醒项", weeklyReport.attentionCount.toString(), toneToName(weeklyStatusTone(weeklyReport.status)))
                )
            } else {
                // Monthly pills show the rounded overall score, the number of risk alerts tinted
                // by the most severe one (neutral when there are none), and the number of
                // suggestion drafts.
                listOf(
                    InsightSummaryPillUiState("综合分", scoreText(currentMonthlyReport.overallScore), toneToName(InsightTone.PRIMARY)),
                    InsightSummaryPillUiState("风险项", riskAlerts.size.toString(), toneToName(highestRiskTone(riskAlerts))),
                    InsightSummaryPillUiState("建议任务", suggestionDrafts.size.toString(), toneToName(InsightTone.BLUE))
                )
            },
            freeOverviewMetrics = buildFreeOverviewMetrics(familyState, weeklyReport),
            lockedPreviews = buildLockedPreviews(scope),
            weeklyInsights = if (familyState.subscriptionPlan.includesReports) {
                // Reuses the same weekly snapshot that the hero pills and free metrics already
                // read, so all weekly figures on the screen agree.
                buildWeeklyInsightsUiState(weeklyReport)
            } else {
                null
            },
            monthlyInsights = if (familyState.subscriptionPlan.includesReports) {
                // Metric tones follow position in ReportDimensionUi.entries order rather than the
                // dimension itself, so reordering the enum would recolor the cards. Risk badges
                // mark severity 3 and above as priority. suggestionModeTitle comes from the first
                // card, and every card shares it because buildActionableSuggestions picks one
                // presentation mode per call. The share text is built from the same report, alerts
                // and cards shown on screen.
                MonthlyInsightsUiState(
                    overallScoreText = scoreText(currentMonthlyReport.overallScore),
                    metrics = currentMonthlyReport.metrics.mapIndexed { index, metric ->
                        InsightMetricUiState(
                            title = metric.dimension.title,
                            value = scoreText(metric.score),
                            subtitle = buildMonthlyMetricSubtitle(metric, currentMonthlyReport),
                            tone = toneToName(
                                when (index) {
                                    0 -> InsightTone.PRIMARY
                                    1 -> InsightTone.GREEN
                                    2 -> InsightTone.GOLD
                                    3 -> InsightTone.ORANGE
                                    else -> InsightTone.PURPLE
                                }
                            )
                        )
                    },
                    monthLabels = monthlyReports.map { monthLabelShort(it.month) },
                    trendSeries = buildTrendSeriesUiState(monthlyReports),
                    risks = riskAlerts.map { alert ->
                        RiskAlertUiState(
                            id = alert.id,
                            title = alert.title,
                            message = alert.message,
                            impact = alert.impact,
                            recommendation = alert.recommendation,
                            badgeText = if (alert.severity >= 3) "优先处理" else "持续关注",
                            tone = toneToName(riskTone(alert.severity))
                        )
                    },
                    suggestions = suggestionCards,
                    fallbackSuggestions = currentMonthlyReport.suggestions,
                    suggestionModeTitle = suggestionCards.firstOrNull()?.badgeText,
                    suggestionModeSubtitle = suggestionCards.firstOrNull()?.let { first ->
                        buildSuggestionModeSubtitle(first.badgeText)
                    },
                    shareReportText = buildShareReportText(
                        child = currentChild,
                        report = currentMonthlyReport,
                        riskAlerts = riskAlerts,
                        suggestionCards = suggestionCards
                    )
                )
            } else {
                // For locked plans, lockedPreviews and canShowUpgradeBar are what this state
                // offers in place of the monthly detail.
                null
            },
            message = localState.message
        )
    }

    private fun buildWeeklyInsightsUiState(report: WeeklyReportSnapshot): WeeklyInsightsUiState {
        // Builds four fixed cards in this order: weekly goal, plan progress, streak, current
        // focus. Plan progress shows a placeholder when no task is in planned scope, but its
        // subtitle still prints report.planRate as a rounded percentage.
        return WeeklyInsightsUiState(
            summaryText = weeklySummaryText(report),
            metrics = listOf(
                InsightMetricUiState(
                    title = "周目标",
                    value = "${report.goalProgress}/${report.goalTarget}",
                    subtitle = weeklyGoalSubtitle(report.status),
                    tone = toneToName(weeklyStatusTone(report.status))
                ),
                InsightMetricUiState(
                    title = "计划进度",
                    value = if (report.planTotal > 0) "${report.planCompleted}/${report.planTotal}" else "暂无计划",
                    subtitle = "完成率 ${((report.planRate) * 100).roundToInt()}%",
                    tone = toneToName(InsightTone.PRIMARY)
                ),
                InsightMetricUiState(
                    title = "连续打卡",
                    value = "${report.streakDays} 天",
                    subtitle = when (report.status) {
                        // The streak card's subtitle reflects the overall weekly status, not the
                        // streak length itself.
                        WeeklyStatus.EXCELLENT -> "状态优秀"
                        WeeklyStatus.STABLE -> "状态稳定"
                        WeeklyStatus.ATTENTION -> "需要关注"
                    },
                    tone = toneToName(InsightTone.ORANGE)
                ),
                InsightMetricUiState(
                    title = "当前重点",
                    value = report.topCategory?.title ?: "等待建立节奏",
                    subtitle = "本周已完成 ${report.completedTaskCount} 个计划",
                    tone = toneToName(InsightTone.BLUE)
                )
            ),
            highlights = weeklyHighlights(report),
            alerts = weeklyAlerts(report),
            recommendation = weeklyRecommendationText(report)
        )
    }

    private fun buildFreeOverviewMetrics(
        familyState: FamilyCloudState,
        weeklyReport: WeeklyReportSnapshot
    ): List<InsightMetricUiState> {
        val child = familyState.currentChild
        // These free-tier metrics are shown on every plan. The star subtitle sums all values of
        // rankStars and prints them over a fixed 5. The goal value shows a placeholder when the
        // child's weekly target is not positive. Its subtitle reuses weeklySummaryText, so the
        // wording matches the weekly section.
        return listOf(
            InsightMetricUiState(
                title = "成长段位",
                value = "Lv.${child.level}",
                subtitle = "星级 ${child.rankStars.values.sum()} / 5",
                tone = toneToName(InsightTone.PRIMARY)
            ),
            InsightMetricUiState(
                title = "当前连续",
                value = "${child.streakDays} 天",
                subtitle = when (weeklyReport.status) {
                    // Only the subtitle depends on the weekly status; the value is the child's own
                    // streakDays.
                    WeeklyStatus.EXCELLENT -> "本周节奏优秀"
                    WeeklyStatus.STABLE -> "本周节奏稳定"
                    WeeklyStatus.ATTENTION -> "本周需要陪跑"
                },
                tone = toneToName(InsightTone.ORANGE)
            ),
            InsightMetricUiState(
                title = "周目标",
                value = if (child.weeklyGoalTarget > 0) "${child.weeklyGoalProgress}/${child.weeklyGoalTarget}" else "暂无目标",
                subtitle = weeklySummaryText(weeklyReport),
                tone = toneToName(weeklyStatusTone(weeklyReport.status))
            )
        )
    }

    private fun buildLockedPreviews(scope: InsightScopeUi): List<LockedPreviewUiState> {
        // Static teaser cards for the paid sections. They depend only on the scope, never on
        // family data.
        return if (scope == InsightScopeUi.WEEKLY) {
            listOf(
                LockedPreviewUiState("本周亮点", "展示孩子这周做得最好的 3 个信号。", toneToName(InsightTone.PRIMARY)),
                LockedPreviewUiState("待关注项", "自动标出节奏、目标或审核上的风险。", toneToName(InsightTone.ORANGE)),
                LockedPreviewUiState("下一步建议", "给出更适合本周节奏的推进方式。", toneToName(InsightTone.GREEN))
            )
        } else {
            listOf(
                LockedPreviewUiState("月度成长分", "查看学习、运动、阅读、责任和坚持力评分。", toneToName(InsightTone.PRIMARY)),
                LockedPreviewUiState("三个月趋势", "对比近三个月成长曲线和同龄基准。", toneToName(InsightTone.BLUE)),
                LockedPreviewUiState("风险与建议", "查看风险提醒和后续任务建议。", toneToName(InsightTone.ORANGE))
            )
        }
    }

    private fun buildTrendSeriesUiState(reports: List<MonthlyReportSnapshot>): List<TrendSeriesUiState> {
        // Only four dimensions get trend lines; RESPONSIBILITY is scored but not charted. Each
        // series holds that dimension's score from the three reports in order. first{} cannot
        // throw, because every report's metrics cover all ReportDimensionUi entries.
        return listOf(
            ReportDimensionUi.LEARNING to InsightTone.PRIMARY,
            ReportDimensionUi.EXERCISE to InsightTone.GREEN,
            ReportDimensionUi.READING to InsightTone.GOLD,
            ReportDimensionUi.PERSISTENCE to InsightTone.PURPLE
        ).map { (dimension, tone) ->
            TrendSeriesUiState(
                title = dimension.title,
                tone = toneToName(tone),
                values = reports.map { report ->
                    report.metrics.first { it.dimension == dimension }.score.toFloat()
                },
                benchmarkValues = reports.map {
                    // The benchmark line passes a null age, which benchmarkScore treats as age 8.
                    // So the line is flat across the months and the same for every child, for
                    // example LEARNING 80 − 2 = 78.
                    benchmarkScore(dimension, null).toFloat()
                }
            )
        }
    }

    private fun buildWeeklyReport(familyState: FamilyCloudState): WeeklyReportSnapshot {
        val currentChild = familyState.currentChild
        val activeTasks = familyState.activeTasks
        val today = LocalDate.now()
        // The week runs Monday to Sunday around today's system date. On a Monday, previousOrSame
        // returns today itself.
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weekEnd = weekStart.plusDays(6)
        // Each task contributes at most one date, its latest progress timestamp, and only dates
        // inside this week count. distinct() turns them into active days, so two tasks touched on
        // the same day count once.
        val weeklyRecordDates = activeTasks.mapNotNull { task ->
            progressReferenceDate(task)?.toLocalDate()
        }.filter { it in weekStart..weekEnd }.distinct()
        // Offered, ended and failed tasks are left out of the plan. Every other status, including
        // PENDING and COMPLETED, counts as planned.
        val plannedScopedTasks = activeTasks.filter {
            it.status != TaskStatus.OFFERED && it.status != TaskStatus.ENDED && it.status != TaskStatus.FAILED
        }
        // A plan counts as completed as soon as it has one approved check-in, not only when its
        // status is COMPLETED.
        val completedPlans = plannedScopedTasks.count {
            it.status == TaskStatus.COMPLETED || it.approvedCheckins > 0
        }
        // The most frequent category among planned tasks becomes the current focus. It is null
        // when nothing is planned, which the focus card and highlights handle.
        val dominantCategory = plannedScopedTasks.groupingBy { it.category }
            .eachCount()
            .entries
            .maxByOrNull { it.value }
            ?.key
        // Pending reviews are counted over all active tasks, not just the planned subset.
        val pendingRecordCount = activeTasks.count { it.status == TaskStatus.PENDING }
        val weeklyGoalProgress = currentChild.weeklyGoalProgress
        val weeklyGoalTarget = currentChild.weeklyGoalTarget
        val remainingGoalCount = (weeklyGoalTarget - weeklyGoalProgress).coerceAtLeast(0)
        // Counts the days left after today until Sunday, using ISO numbering (Monday 1, Sunday 7).
        // On Friday this is 7 − 5 = 2; on Sunday it is 0.
        val weekRemainingDays = (DayOfWeek.SUNDAY.value - today.dayOfWeek.value).coerceAtLeast(0)
        val needsPlanSetup = plannedScopedTasks.isEmpty()
        // Pace needs attention when plans exist but none has progressed and activity fell on at
        // most one day.
        val needsPaceAttention = plannedScopedTasks.isNotEmpty() && completedPlans == 0 && weeklyRecordDates.size <= 1
        // Goal attention fires only late in the week: the target is not yet reached and two or
        // fewer days remain, for example Friday with 3 of 5 done.
        val needsGoalAttention = weeklyGoalTarget > 0 && weeklyGoalProgress < weeklyGoalTarget && weekRemainingDays <= 2
        val needsActivityAttention = weeklyRecordDates.size <= 2
        val needsReviewAttention = pendingRecordCount > 0
        // Any attention flag wins over EXCELLENT. Since two or fewer active days already forces
        // ATTENTION and EXCELLENT needs at least four, a week with the goal met, no pending
        // reviews and exactly three active days ends up STABLE.
        val status = when {
            needsPlanSetup || needsPaceAttention || needsGoalAttention || needsActivityAttention || needsReviewAttention -> WeeklyStatus.ATTENTION
            weeklyGoalTarget > 0 && weeklyGoalProgress >= weeklyGoalTarget && weeklyRecordDates.size >= 4 && pendingRecordCount == 0 -> WeeklyStatus.EXCELLENT
            else -> WeeklyStatus.STABLE
        }
        // The period reads month/day - month/day, with no zero padding and no year.
        val periodText = "${weekStart.monthValue}/${weekStart.dayOfMonth} - ${weekEnd.monthValue}/${weekEnd.dayOfMonth}"
        // completedTaskCount counts over all active tasks, including offered, ended and failed
        // ones. So it can exceed planCompleted, which counts only the planned subset.
        return WeeklyReportSnapshot(
            periodText = periodText,
            status = status,
            goalProgress = weeklyGoalProgress,
            goalTarget = weeklyGoalTarget,
            planCompleted = completedPlans,
            planTotal = plannedScopedTasks.size,
            streakDays = currentChild.streakDays,
            activeDays = weeklyRecordDates.size,
            completedTaskCount = activeTasks.count { it.status == TaskStatus.COMPLETED || it.approvedCheckins > 0 },
            pendingReviewCount = pendingRecordCount,
            topCategory = dominantCategory,
            remainingGoalCount = remainingGoalCount,
            daysRemaining = weekRemainingDays,
            needsPlanSetup = needsPlanSetup,
            needsPaceAttention = needsPaceAttention,
            needsGoalAttention = needsGoalAttention,
            needsActivityAttention = needsActivityAttention,
            needsReviewAttention = needsReviewAttention
        )
    }

    private fun buildRecentMonthlyReports(
        familyState: FamilyCloudState
    ): List<MonthlyReportSnapshot> {
        // Produces three reports in order: two months ago, last month, this month.
        // offsetFromCurrent is passed down so that months without tasks get lower fallback scores
        // the further back they are.
        val currentMonth = YearMonth.now()
        return listOf(2, 1, 0).map { offsetFromCurrent ->
            val month = currentMonth.minusMonths(offsetFromCurrent.toLong())
            buildMonthlyReport(familyState, month, offsetFromCurrent)
        }
    }

    private fun buildMonthlyReport(
        familyState: FamilyCloudState,
        month: YearMonth,
        offsetFromCurrent: Int
    ): MonthlyReportSnapshot {
        val child = familyState.currentChild
        // A task belongs to exactly one month: the month of its latest parseable timestamp.
        // Earlier months therefore hold only tasks whose most recent activity happened then, and
        // tasks with no parseable timestamp appear in no month.
        val monthTasks = familyState.activeTasks.filter { task ->
            belongsToMonth(task, month)
        }
        // Counts distinct latest-progress dates, so each task adds at most one active day however
        // many check-ins it had.
        val activeDays = monthTasks.mapNotNull { task ->
            progressReferenceDate(task)?.toLocalDate()
        }.distinct().size
        // Averages the per-task progress rates, each in 0–1. An empty month gets 0.0, so the
        // division never sees zero.
        val completionRate = if (monthTasks.isEmpty()) {
            0.0
        } else {
            monthTasks.sumOf { taskProgressRate(it) } / monthTasks.size
        }

        // Produces one score per ReportDimensionUi entry in enum order. The trend series, the
        // metric tones and the suggestion lookup all depend on every dimension being present.
        val metrics = ReportDimensionUi.entries.map { dimension ->
            DimensionScoreSnapshot(
                dimension = dimension,
                score = buildDimensionScore(
                    child = child,
                    monthTasks = monthTasks,
                    dimension = dimension,
                    offsetFromCurrent = offsetFromCurrent,
                    activeDays = activeDays,
                    completionRate = completionRate
                )
            )
        }
        // The overall score is the plain mean of the five dimension scores; for example, 60, 70,
        // 80, 90 and 75 give 75.
        val overallScore = metrics.sumOf { it.score } / metrics.size
        // Takes up to two dimensions scoring below 80, lowest first, and turns each into a
        // suggestion line. When none is below 80, a single keep-going line is used instead.
        val lowestMetrics = metrics.filter { it.score < 80.0 }
            .sortedBy { it.score }
            .take(2)
        val suggestions = if (lowestMetrics.isEmpty()) {
            listOf("保持当前节奏，继续稳定完成本月任务。")
        } else {
            lowestMetrics.map { metric ->
                "建议增加 ${metric.dimension.title} 相关计划，优先用 7-14 天短周期任务拉回节奏。"
            }
        }

        return MonthlyReportSnapshot(
            month = month,
            periodText = "${month.year} 年 ${month.monthValue} 月",
            metrics = metrics,
            overallScore = overallScore,
            suggestions = suggestions,
            taskCount = monthTasks.size,
            activeDays = activeDays,
            completionRate = completionRate
        )
    }

    private fun buildDimensionScore(
        child: UserProfile,
        monthTasks: List<GrowthTask>,
        dimension: ReportDimensionUi,
        offsetFromCurrent: Int,
        activeDays: Int,
        completionRate: Double
    ): Double {
        val benchmark = benchmarkScore(dimension, child.age)
        // A month without tasks skips the formula and scores benchmark − 10 − 4 per month back,
        // clamped to 45–95. For LEARNING at age 8 (benchmark 78) this gives 68, 64 and 60 for this
        // month, last month and two months ago.
        if (monthTasks.isEmpty()) {
            val fallback = benchmark - 10.0 - offsetFromCurrent * 4.0
            return fallback.coerceIn(45.0, 95.0)
        }

        // Only tasks whose category maps to this dimension count toward its completion and
        // coverage.
        val relatedTasks = monthTasks.filter { task ->
            reportCategories(dimension).contains(task.category)
        }
        // Takes the mean progress of the related tasks, or 0.0 when there are none. Unlike the
        // empty-month branch above, a month with tasks but none in this dimension is still scored
        // through the formula, just from zero completion.
        val relatedCompletion = if (relatedTasks.isEmpty()) {
            0.0
        } else {
            relatedTasks.sumOf { taskProgressRate(it) } / relatedTasks.size
        }
        // Coverage saturates at a set task count: 4 tasks for learning and reading, 3 for exercise
        // and responsibility. For example, 2 reading tasks give 0.5.
        val coverage = when (dimension) {
            ReportDimensionUi.LEARNING, ReportDimensionUi.READING -> (relatedTasks.size / 4.0).coerceIn(0.0, 1.0)
            ReportDimensionUi.EXERCISE, ReportDimensionUi.RESPONSIBILITY -> (relatedTasks.size / 3.0).coerceIn(0.0, 1.0)
            ReportDimensionUi.PERSISTENCE -> (relatedTasks.size / 6.0).coerceIn(0.0, 1.0)
        }
        // Maps a credit score of 0–100 onto 0–1. Clamping keeps out-of-range credit scores from
        // pushing this term outside 0–1.
        val creditBase = (child.creditScore / 100.0).coerceIn(0.0, 1.0)
        // Each raw score is a weighted sum of 0–1 terms. For example, LEARNING with completion
        // 0.5, 2 tasks (coverage 0.5) and credit 80 gives 0.275 + 0.125 + 0.16 = 0.56. The return
        // below then blends 0.7 × 56 + 0.3 × 78 = 62.6 for an 8-year-old. With pending reviews,
        // RESPONSIBILITY's raw score tops out at 0.90 instead of 1.0.
        val rawScore = when (dimension) {
            ReportDimensionUi.LEARNING -> 0.55 * relatedCompletion + 0.25 * coverage + 0.20 * creditBase
            ReportDimensionUi.READING -> 0.55 * relatedCompletion + 0.25 * coverage + 0.20 * creditBase
            ReportDimensionUi.EXERCISE -> 0.55 * relatedCompletion + 0.25 * coverage + 0.20 * creditBase
            ReportDimensionUi.RESPONSIBILITY -> {
                // Pending reviews lower the weight given to coverage.
                val responsibilityBonus = if (relatedTasks.count { it.status == TaskStatus.PENDING } > 0) 0.15 else 0.25
                0.50 * relatedCompletion + coverage * responsibilityBonus + 0.25 * creditBase
            }

            ReportDimensionUi.PERSISTENCE -> {
                // The streak saturates at 21 days and active days at 12. For example, streak 7 →
                // 0.33, 6 active days → 0.5, goal 3/5 → 0.6 and credit 0.8 give 0.117 + 0.125 +
                // 0.12 + 0.16 ≈ 0.52.
                val streakBase = (child.streakDays / 21.0).coerceIn(0.0, 1.0)
                val activeDayBase = (activeDays / 12.0).coerceIn(0.0, 1.0)
                // Without a weekly target, the month-wide completion rate stands in for weekly
                // continuity.
                val weeklyContinuity = if (child.weeklyGoalTarget > 0) {
                    (child.weeklyGoalProgress.toDouble() / child.weeklyGoalTarget.toDouble()).coerceIn(0.0, 1.0)
                } else {
                    completionRate
                }
                0.35 * streakBase + 0.25 * activeDayBase + 0.20 * weeklyContinuity + 0.20 * creditBase
            }
        }
        // Blend the observed score with the age benchmark.
        return (0.70 * rawScore * 100 + 0.30 * benchmark).coerceIn(0.0, 100.0)
    }

    private fun buildRiskAlerts(
        familyState: FamilyCloudState,
        reports: List<MonthlyReportSnapshot>
    ): List<RiskAlertSnapshot> {
        // Reports arrive oldest first, so the current month is last and the previous one is second
        // to last. getOrNull returns null when fewer than two reports are given.
        val currentReport = reports.last()
        val previousReport = reports.getOrNull(reports.lastIndex - 1)
        val alerts = mutableListOf<RiskAlertSnapshot>()

        // The decline alert needs a strict fall each month; equal scores break the chain. For
        // example, 78 → 72 → 64 drops 14, which is at least 12, so severity is 3, while 78 → 75 →
        // 70 drops 8, giving severity 2.
        if (reports.size >= 3) {
            val scores = reports.map { it.overallScore }
            if (scores[0] > scores[1] && scores[1] > scores[2]) {
                val drop = scores[0] - scores[2]
                alerts += RiskAlertSnapshot(
                    id = "risk_decline",
                    type = RiskTypeUi.CONSECUTIVE_DECLINE,
                    severity = if (drop >= 12.0) 3 else 2,
                    title = "近三个月成长分连续下滑",
                    message = "综合分从 ${scoreText(scores[0])} 下降到 ${scoreText(scores[2])}，节奏有持续转弱迹象。",
                    impact = "如果继续下滑，月报中的学习和坚持力分数会持续偏弱，孩子容易进入“有计划但执行慢”的状态。",
                    recommendation = "先用 7-14 天低门槛任务恢复完成率，再逐步加回学习或责任类任务。"
                )
            }
        }

        // Fires on a month-over-month fall of more than 0.18 or a current rate below 0.45. For
        // example, 0.70 → 0.50 falls 0.20 and triggers at severity 2, and a rate below 0.35 raises
        // it to 3. A current month with no tasks has rate 0.0 and so always triggers at severity
        // 3.
        val completionDrop = previousReport?.let { (it.completionRate - currentReport.completionRate) > 0.18 } ?: false
        if (completionDrop || currentReport.completionRate < 0.45) {
            alerts += RiskAlertSnapshot(
                id = "risk_completion",
                type = RiskTypeUi.COMPLETION_DROP,
                severity = if (currentReport.completionRate < 0.35) 3 else 2,
                title = "完成率下降，需要调整任务强度",
                message = "本月有效完成率约 ${(currentReport.completionRate * 100).roundToInt()}%，说明孩子当前节奏和任务难度可能不匹配。",
                impact = "如果继续维持当前强度，容易出现拖延、积压待审核和家长端取消计划的情况。",
                recommendation = "减少同时进行的任务数，优先保留 1-2 个短周期计划，并让审核在当天闭环。"
            )
        }

        // Credit below 75 raises an alert, and below 65 the severity rises to 3; for example, 70
        // gives severity 2 and 60 gives 3. The message embeds the raw credit score.
        if (familyState.currentChild.creditScore < 75) {
            alerts += RiskAlertSnapshot(
                id = "risk_credit",
                type = RiskTypeUi.CREDIT_DROP,
                severity = if (familyState.currentChild.creditScore < 65) 3 else 2,
                title = "履约信用偏低",
                message = "当前信用分 ${familyState.currentChild.creditScore}，说明最近存在多次被拒、漏打卡或计划中断。",
                impact = "信用分偏低会让家长审核更保守，也会拖慢孩子拿到连续正反馈的速度。",
                recommendation = "先安排易完成、易审核的任务，把连续通过率稳定在 70% 以上，再恢复高难度计划。"
            )
        }

        // Orders the most severe alerts first. Equal severities fall back to riskSortOrder:
        // consecutive decline, then completion drop, then credit. At most three alerts exist, one
        // of each type.
        return alerts.sortedWith(
            compareByDescending<RiskAlertSnapshot> { it.severity }.thenBy { riskSortOrder(it.type) }
        )
    }

    private fun buildActionableSuggestions(
        familyState: FamilyCloudState
    ): List<InsightSuggestionDraft> {
        // Depends only on the family state and the clock. This lets publishSuggestion rebuild the
        // same list from the repository value alone.
        val reports = buildRecentMonthlyReports(familyState)
        val currentReport = reports.last()
        val recentBehavior = recentBehaviorSnapshot(familyState.activeTasks)
        // A missing age defaults to 8 here and in several helpers below, which puts the child in
        // the youngest starter and likes-games branches.
        val presentationMode = suggestionMode(
            report = currentReport,
            recentBehavior = recentBehavior,
            age = familyState.currentChild.age ?: 8
        )
        // STARTER mode uses fixed, age-based dimensions regardless of scores. Other modes take up
        // to three dimensions scoring under 85 or well below their benchmark, lowest first, which
        // also fixes the card order. If no dimension qualifies, there are no suggestion cards.
        val targetDimensions = when (presentationMode) {
            SuggestionPresentationModeUi.STARTER -> starterDimensions(familyState.currentChild.age ?: 8)
            else -> currentReport.metrics
                .sortedBy { it.score }
                .filter {
                    val benchmark = benchmarkScore(it.dimension, familyState.currentChild.age)
                    it.score < 85.0 || it.score < benchmark - 8.0
                }
                .take(3)
                .map { it.dimension }
        }

        return targetDimensions.mapNotNull { dimension ->
            val metric = currentReport.metrics.firstOrNull { it.dimension == dimension } ?: return@mapNotNull null
            val benchmark = benchmarkScore(dimension, familyState.currentChild.age)
            // Under 60, or 15 or more below the benchmark, is HIGH. Under 75, or 8 or more below,
            // is MEDIUM. Anything else is WATCH. With a benchmark of 78, score 58 → HIGH, 70 →
            // MEDIUM and 82 → WATCH.
            val severity = when {
                metric.score < 60.0 || metric.score < benchmark - 15.0 -> SuggestionSeverityUi.HIGH
                metric.score < 75.0 || metric.score < benchmark - 8.0 -> SuggestionSeverityUi.MEDIUM
                else -> SuggestionSeverityUi.WATCH
            }
            val profile = buildSuggestionProfile(
                child = familyState.currentChild,
                dimension = dimension,
                severity = severity,
                recentBehavior = recentBehavior
            )
            // The coach engine may return no template. Every field below then falls back to
            // per-dimension constants: HIGH severity gets a 7-day plan with one supplementary
            // check-in, and other severities get 14 days and two.
            val recommendedTemplate = AIGrowthCoachEngine.recommendTemplate(
                dimension.toGrowthDimension(),
                profile,
                preferredStage(severity, recentBehavior),
                profile.likesGames
            )
            val taskTitle = recommendedTemplate?.title ?: "补强${dimension.title}节奏"
            val durationDays = recommendedTemplate?.durationDays ?: if (severity == SuggestionSeverityUi.HIGH) 7 else 14
            val principal = recommendedTemplate?.principal ?: when (dimension) {
                ReportDimensionUi.LEARNING -> 90.0
                ReportDimensionUi.READING -> 70.0
                ReportDimensionUi.EXERCISE -> 80.0
                ReportDimensionUi.RESPONSIBILITY -> 60.0
                ReportDimensionUi.PERSISTENCE -> 75.0
            }
            val rewardRate = recommendedTemplate?.rewardRate ?: when (dimension) {
                ReportDimensionUi.LEARNING -> 0.07
                ReportDimensionUi.READING -> 0.05
                ReportDimensionUi.EXERCISE -> 0.06
                ReportDimensionUi.RESPONSIBILITY -> 0.05
                ReportDimensionUi.PERSISTENCE -> 0.06
            }
            // The id joins the lowercased dimension name with the template's library key, or with
            // the task title when there is no template. Each dimension appears at most once per
            // list, so ids stay distinct. Expansion tracking and publishSuggestion both look cards
            // up by this id.
            InsightSuggestionDraft(
                id = "${dimension.name.lowercase()}-${recommendedTemplate?.libraryKey ?: taskTitle}",
                dimension = dimension,
                severity = severity,
                presentationMode = presentationMode,
                title = suggestionTitle(presentationMode, dimension.title),
                headlineText = buildSuggestionHeadline(presentationMode, metric.score, benchmark, recentBehavior),
                reasonSummary = buildReasonSummary(dimension, metric.score, benchmark, profile, recentBehavior),
                evidence = buildSuggestionEvidence(
                    child = familyState.currentChild,
                    dimension = dimension,
                    recentBehavior = recentBehavior,
                    profile = profile
                ),
                taskTitle = taskTitle,
                category = recommendedTemplate?.category ?: when (dimension) {
                    ReportDimensionUi.LEARNING -> TaskCategory.STUDY
                    ReportDimensionUi.READING -> TaskCategory.READING
                    ReportDimensionUi.EXERCISE -> TaskCategory.EXERCISE
                    ReportDimensionUi.RESPONSIBILITY -> TaskCategory.CHORES
                    ReportDimensionUi.PERSISTENCE -> TaskCategory.SOCIAL
                },
                principal = principal,
                rewardRate = rewardRate,
                durationDays = durationDays,
                supplementaryCheckinLimit = recommendedTemplate?.supplementaryCheckinLimit
                    ?: if (severity == SuggestionSeverityUi.HIGH) 1 else 2,
                prescription = if (recommendedTemplate != null) {
                    "优先尝试《${recommendedTemplate.title}》，计划 ${recommendedTemplate.durationDays} 天，先用低阻力任务把 ${dimension.title} 节奏拉稳。"
                } else {
                    // These fallback days match the 7/14 fallback used for durationDays. When a
                    // template exists, the prescription names the template's own duration instead.
                    val fallbackDays = if (severity == SuggestionSeverityUi.HIGH) "7" else "14"
                    "建议先为 ${dimension.title} 安排一个 $fallbackDays 天短周期计划，先完成再加码。"
                },
                expectedOutcome = when (presentationMode) {
                    SuggestionPresentationModeUi.STARTER -> "先建立 ${durationDays} 天连续执行感，再决定是否加大强度。"
                    else -> {
                        // The expected outcome uses the gap between benchmark and score when it is
                        // 8 or more. For example, benchmark 78 and score 66 give gap 12, shown as
                        // about 12 points within the plan's duration.
                        val gap = (benchmark - metric.score).coerceAtLeast(0.0)
                        if (gap >= 8.0) {
                            "如果按节奏完成，预计可在 $durationDays 天内把当前差距缩小约 ${gap.roundToInt()} 分。"
                        } else if (severity == SuggestionSeverityUi.HIGH) {
                            "先恢复连续打卡和家长审核闭环，避免继续下滑。"
                        } else {
                            "有助于稳定当前节奏，把 ${dimension.title} 表现从“能做”推进到“能坚持”。"
                        }
                    }
                },
                sourceTemplateKey = recommendedTemplate?.libraryKey
            )
        }
    }

    private fun recentBehaviorSnapshot(
        activeTasks: List<GrowthTask>
    ): RecentBehaviorSnapshot {
        // The window is anchored on the current time as parsed back through DateTimeUtils, falling
        // back to the system clock when that parse returns null. The window starts exactly six
        // days before the anchor.
        val anchor = DateTimeUtils.parse(DateTimeUtils.nowIso()) ?: OffsetDateTime.now()
        val windowStart = anchor.minusDays(6)
        // Offered, ended and failed tasks never count. Other tasks count when their creation or
        // latest progress is at or after windowStart.
        val recentTasks = activeTasks.filter { task ->
            if (task.status == TaskStatus.OFFERED || task.status == TaskStatus.ENDED || task.status == TaskStatus.FAILED) {
                return@filter false
            }
            val createdInWindow = DateTimeUtils.parse(task.createdAt)?.let { it >= windowStart } == true
            val progressInWindow = progressReferenceDate(task)?.let { it >= windowStart } == true
            createdInWindow || progressInWindow
        }
        // Active days are distinct dates of each recent task's latest progress, so they can never
        // exceed the number of recent tasks.
        val activeDays = recentTasks.mapNotNull { task ->
            progressReferenceDate(task)?.toLocalDate()
        }.distinct().size
        val completionRate = if (recentTasks.isEmpty()) {
            0.0
        } else {
            recentTasks.sumOf { taskProgressRate(it) } / recentTasks.size
        }
        val categoryCounts = recentTasks.groupingBy { it.category }.eachCount()
        val dominantCategory = categoryCounts.entries.maxByOrNull { it.value }?.key
        // The share of recent tasks whose source template is flagged gamified. A task with no
        // matching template counts as not gamified, because only an exact true passes.
        val gamifiedRatio = if (recentTasks.isEmpty()) {
            0.0
        } else {
            recentTasks.count { TaskLibrary300.templateFor(it.sourceTemplateKey)?.isGamified == true }.toDouble() / recentTasks.size
        }
        return RecentBehaviorSnapshot(
            totalTaskCount = recentTasks.size,
            activeDays = activeDays,
            completionRate = completionRate,
            dominantCategory = dominantCategory,
            gamifiedRatio = gamifiedRatio,
            categoryCounts = categoryCounts
        )
    }

    private fun buildSuggestionProfile(
        child: UserProfile,
        dimension: ReportDimensionUi,
        severity: SuggestionSeverityUi,
        recentBehavior: RecentBehaviorSnapshot
    ): AICoachProfile {
        val preferredStyle = inferPreferenceStyle(recentBehavior)
        // likesGames is true if any one of these holds: age 9 or under (a missing age counts as
        // 8), a gamified share of at least 0.35, a playful or encouragement style, or HIGH
        // severity. So it is always true for children aged 9 and under.
        val likesGames = (child.age ?: 8) <= 9 ||
            recentBehavior.gamifiedRatio >= 0.35 ||
            preferredStyle == CoachPreferenceStyle.PLAYFUL_CHALLENGE ||
            preferredStyle == CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN ||
            severity == SuggestionSeverityUi.HIGH
        // The coach profile clamps age to 5–18, whereas benchmarkScore clamps it to 6–18.
        return AICoachProfile(
            childName = child.name,
            age = (child.age ?: 8).coerceIn(5, 18),
            likesGames = likesGames,
            goal = suggestedCoachGoal(dimension, severity, recentBehavior.completionRate),
            preferredStyle = preferredStyle,
            recentTaskCount7Days = recentBehavior.totalTaskCount,
            recentActiveDays7Days = recentBehavior.activeDays,
            recentCompletionRate7Days = recentBehavior.completionRate,
            recentDominantCategory7Days = recentBehavior.dominantCategory
        )
    }

    private fun inferPreferenceStyle(
        recentBehavior: RecentBehaviorSnapshot
    ): CoachPreferenceStyle {
        // With no recent tasks there is nothing to infer from, so the style falls straight to
        // encouragement-driven.
        if (recentBehavior.totalTaskCount == 0) {
            return CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN
        }
        val learningShare = behaviorShare(recentBehavior, setOf(TaskCategory.STUDY, TaskCategory.READING))
        val responsibilityShare = behaviorShare(recentBehavior, setOf(TaskCategory.CHORES, TaskCategory.CHARACTER, TaskCategory.SOCIAL))
        // Branches are checked in order. Every branch above the last two needs completion of at
        // least 0.40 and more than two active days. For example, 0.50 completion over 3 days with
        // gamified 0.5 gives PLAYFUL_CHALLENGE. The same with gamified 0.1 and no dominant
        // category share gives BALANCED. Completion of 0.30 with gamified 0.3 reaches
        // PLAYFUL_CHALLENGE through the later fallback branch.
        return when {
            recentBehavior.completionRate >= 0.40 && recentBehavior.activeDays > 2 && recentBehavior.gamifiedRatio >= 0.45 -> CoachPreferenceStyle.PLAYFUL_CHALLENGE
            recentBehavior.completionRate >= 0.40 && recentBehavior.activeDays > 2 && learningShare >= 0.55 && recentBehavior.completionRate >= 0.65 -> CoachPreferenceStyle.INDEPENDENT_EXPLORER
            recentBehavior.completionRate >= 0.40 && recentBehavior.activeDays > 2 && responsibilityShare >= 0.5 -> CoachPreferenceStyle.STEADY_ROUTINE
            recentBehavior.completionRate >= 0.40 && recentBehavior.activeDays >= 4 && recentBehavior.completionRate >= 0.75 -> CoachPreferenceStyle.STEADY_ROUTINE
            recentBehavior.completionRate >= 0.40 && recentBehavior.activeDays > 2 -> CoachPreferenceStyle.BALANCED
            recentBehavior.gamifiedRatio >= 0.30 -> CoachPreferenceStyle.PLAYFUL_CHALLENGE
            else -> CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN
        }
    }

    private fun behaviorShare(
        recentBehavior: RecentBehaviorSnapshot,
        categories: Set<TaskCategory>
    ): Double {
        if (recentBehavior.totalTaskCount == 0) {
            return 0.0
        }
        // Returns the share of recent tasks whose category is in the set; categories missing from
        // the counts add 0. For example, 2 study and 1 reading out of 5 tasks give 0.6.
        val total = categories.sumOf { recentBehavior.categoryCounts[it] ?: 0 }
        return total.toDouble() / recentBehavior.totalTaskCount.toDouble()
    }

    private fun buildShareReportText(
        child: UserProfile,
        report: MonthlyReportSnapshot,
        riskAlerts: List<RiskAlertSnapshot>,
        suggestionCards: List<InsightSuggestionUiState>
    ): String {
        // Builds the plain-text share summary: a header, the period, the overall score, every
        // dimension score, up to three risks and up to three suggestion cards. With no cards, the
        // report's own suggestion lines are listed instead.
        val metricLines = report.metrics.joinToString("\n") { metric ->
            "- ${metric.dimension.title}：${scoreText(metric.score)}"
        }
        val riskLines = if (riskAlerts.isEmpty()) {
            "无明显风险，当前节奏稳定。"
        } else {
            riskAlerts.take(3).joinToString("\n") { alert ->
                "- ${alert.title}：${alert.message}"
            }
        }
        val suggestionLines = if (suggestionCards.isEmpty()) {
            report.suggestions.joinToString("\n") { "- $it" }
        } else {
            suggestionCards.take(3).joinToString("\n") { item ->
                "- ${item.taskTitle}（${item.durationText}，${item.rewardText}）"
            }
        }
        // The empty appendLine calls separate the sections, and trim() removes the final line
        // break left by the last appendLine.
        return buildString {
            appendLine("【金成长月报摘要】${child.name}")
            appendLine("周期：${report.periodText}")
            appendLine("综合分：${scoreText(report.overallScore)}")
            appendLine()
            appendLine("维度得分：")
            appendLine(metricLines)
            appendLine()
            appendLine("风险提示：")
            appendLine(riskLines)
            appendLine()
            appendLine("建议任务：")
            appendLine(suggestionLines)
        }.trim()
    }

    private fun belongsToMonth(task: GrowthTask, month: YearMonth): Boolean {
        // Places a task by its latest parseable timestamp; when none parses, the task belongs to
        // no month. Comparing both year and month keeps the same month in another year from
        // matching.
        val referenceDate = progressReferenceDate(task) ?: DateTimeUtils.parse(task.createdAt) ?: return false
        val localDate = referenceDate.toLocalDate()
        return localDate.year == month.year && localDate.monthValue == month.monthValue
    }

    private fun progressReferenceDate(task: GrowthTask): OffsetDateTime? {
        // Returns the latest of the task's lifecycle timestamps, compared by instant. Null or
        // unparseable entries are dropped, and the result is null only when none parses.
        return listOf(
            task.completedAt,
            task.lastApprovedRecordAt,
            task.lastRecordReviewedAt,
            task.lastRecordSubmittedAt,
            task.acceptedAt,
            task.createdAt
        ).mapNotNull(DateTimeUtils::parse).maxOrNull()
    }

    private fun taskProgressRate(task: GrowthTask): Double {
        // planned is at least 1, so the division is safe. A missing completedCheckins counts as
        // fully done for COMPLETED tasks and as zero otherwise. The result is clamped to 0–1: 5 of
        // 4 gives 1.0, −1 gives 0.0, and null on an active task gives 0.0.
        val planned = task.effectivePlannedCheckins.coerceAtLeast(1)
        val completed = task.completedCheckins ?: if (task.status == TaskStatus.COMPLETED) planned else 0
        return (completed.coerceAtLeast(0).coerceAtMost(planned)).toDouble() / planned.toDouble()
    }

    private fun reportCategories(dimension: ReportDimensionUi): Set<TaskCategory> {
        // RESPONSIBILITY gathers three categories, so chores, character and social tasks all feed
        // one responsibility completion and coverage figure.
        return when (dimension) {
            ReportDimensionUi.LEARNING -> setOf(TaskCategory.STUDY)
            ReportDimensionUi.READING -> setOf(TaskCategory.READING)
            ReportDimensionUi.EXERCISE -> setOf(TaskCategory.EXERCISE)
            ReportDimensionUi.RESPONSIBILITY -> setOf(TaskCategory.CHORES, TaskCategory.CHARACTER, TaskCategory.SOCIAL)
            ReportDimensionUi.PERSISTENCE -> setOf(
                TaskCategory.STUDY,
                TaskCategory.EXERCISE,
                TaskCategory.READING,
                TaskCategory.CHORES,
                TaskCategory.CHARACTER,
                TaskCategory.SOCIAL,
                TaskCategory.CREATIVITY
            )
        }
    }

    private fun benchmarkScore(dimension: ReportDimensionUi, age: Int?): Double {
        // A missing age defaults to 8, and ages outside 6–18 are clamped, so age 5 is treated as
        // 6. Age bands shift the base by −2 for 6–8, 0 for 9–11, +2 for 12–14 and +4 for 15–18.
        // For example, READING at age 13 gives 79 + 2 = 81.
        val safeAge = (age ?: 8).coerceIn(6, 18)
        val ageAdjustment = when (safeAge) {
            in 6..8 -> -2.0
            in 9..11 -> 0.0
            in 12..14 -> 2.0
            else -> 4.0
        }
        val base = when (dimension) {
            ReportDimensionUi.LEARNING -> 80.0
            ReportDimensionUi.READING -> 79.0
            ReportDimensionUi.EXERCISE -> 78.0
            ReportDimensionUi.RESPONSIBILITY -> 77.0
            ReportDimensionUi.PERSISTENCE -> 76.0
        }
        return (base + ageAdjustment).coerceIn(60.0, 96.0)
    }

    private fun suggestionMode(
        report: MonthlyReportSnapshot,
        recentBehavior: RecentBehaviorSnapshot,
        age: Int
    ): SuggestionPresentationModeUi {
        return when {
            // Checked in order: no tasks this month and none in the last week → STARTER. At least
            // four recent tasks over three or more active days, with three or more this month →
            // PERSONALIZED. Age 8 or under with at most one task this month → STARTER. Everything
            // else → OBSERVING.
            report.taskCount == 0 && recentBehavior.totalTaskCount == 0 -> SuggestionPresentationModeUi.STARTER
            recentBehavior.totalTaskCount >= 4 && recentBehavior.activeDays >= 3 && report.taskCount >= 3 -> SuggestionPresentationModeUi.PERSONALIZED
            age <= 8 && report.taskCount <= 1 -> SuggestionPresentationModeUi.STARTER
            else -> SuggestionPresentationModeUi.OBSERVING
        }
    }

    private fun starterDimensions(age: Int): List<ReportDimensionUi> {
        // Under 9 gets reading and exercise, 9–11 gets learning and exercise, and older children
        // get learning and persistence. So STARTER mode always yields two suggestions.
        return when {
            age < 9 -> listOf(ReportDimensionUi.READING, ReportDimensionUi.EXERCISE)
            age in 9..11 -> listOf(ReportDimensionUi.LEARNING, ReportDimensionUi.EXERCISE)
            else -> listOf(ReportDimensionUi.LEARNING, ReportDimensionUi.PERSISTENCE)
        }
    }

    private fun suggestedCoachGoal(
        dimension: ReportDimensionUi,
        severity: SuggestionSeverityUi,
        recentCompletionRate: Double
    ): CoachGoal {
        // For learning and reading, HABIT is chosen only for HIGH severity with recent completion
        // under 0.75; every other case gets FOCUS.
        return when (dimension) {
            ReportDimensionUi.LEARNING, ReportDimensionUi.READING -> when {
                recentCompletionRate >= 0.75 -> CoachGoal.FOCUS
                severity == SuggestionSeverityUi.HIGH -> CoachGoal.HABIT
                else -> CoachGoal.FOCUS
            }
            ReportDimensionUi.EXERCISE -> if (recentCompletionRate >= 0.60) CoachGoal.CONFIDENCE else CoachGoal.BALANCE
            ReportDimensionUi.RESPONSIBILITY -> if (recentCompletionRate >= 0.75) CoachGoal.CONFIDENCE else CoachGoal.HABIT
            ReportDimensionUi.PERSISTENCE -> if (recentCompletionRate >= 0.80) CoachGoal.FOCUS else CoachGoal.HABIT
        }
    }

    private fun preferredStage(
        severity: SuggestionSeverityUi,
        recentBehavior: RecentBehaviorSnapshot
    ): Int {
        // The stage starts from severity, with HIGH lowest. It moves one step up for strong recent
        // behavior and one down for weak behavior; for example, MEDIUM with 0.30 completion gives
        // 1 − 1 = 0. The inputs here can only produce 0–3, within the 0–4 clamp.
        val base = when (severity) {
            SuggestionSeverityUi.HIGH -> 0
            SuggestionSeverityUi.MEDIUM -> 1
            SuggestionSeverityUi.WATCH -> 2
        }
        val delta = when {
            recentBehavior.completionRate >= 0.8 && recentBehavior.activeDays >= 4 -> 1
            recentBehavior.completionRate < 0.45 || recentBehavior.activeDays <= 2 -> -1
            else -> 0
        }
        return (base + delta).coerceIn(0, 4)
    }

    private fun ReportDimensionUi.toGrowthDimension(): GrowthDimension {
        // Maps the report dimensions onto the coach engine's dimensions: responsibility maps to
        // life skills and persistence to emotional character.
        return when (this) {
            ReportDimensionUi.LEARNING -> GrowthDimension.LEARNING_ABILITY
            ReportDimensionUi.READING -> GrowthDimension.READING_ABILITY
            ReportDimensionUi.EXERCISE -> GrowthDimension.EXERCISE_HEALTH
            ReportDimensionUi.RESPONSIBILITY -> GrowthDimension.LIFE_SKILLS
            ReportDimensionUi.PERSISTENCE -> GrowthDimension.EMOTIONAL_CHARACTER
        }
    }

    private fun suggestionTitle(mode: SuggestionPresentationModeUi, dimensionTitle: String): String {
        // The title wording depends only on the mode, and one list has a single mode, so all its
        // cards share the same phrasing.
        return when (mode) {
            SuggestionPresentationModeUi.STARTER -> "为 $dimensionTitle 建立第一条节奏"
            SuggestionPresentationModeUi.OBSERVING -> "继续观察并补强 $dimensionTitle"
            SuggestionPresentationModeUi.PERSONALIZED -> "针对 $dimensionTitle 的个性化建议"
        }
    }

    private fun buildSuggestionHeadline(
        mode: SuggestionPresentationModeUi,
        score: Double,
        benchmark: Double,
        recentBehavior: RecentBehaviorSnapshot
    ): String {
        return when (mode) {
            SuggestionPresentationModeUi.STARTER -> "当前样本较少，先建立一个可完成的短周期任务。"
            SuggestionPresentationModeUi.OBSERVING -> {
                if (recentBehavior.totalTaskCount == 0) {
                    "最近 7 天还没有形成稳定样本，先补足打卡信号。"
                } else {
                    "最近 7 天共 ${recentBehavior.totalTaskCount} 个任务，活跃 ${recentBehavior.activeDays} 天，完成率 ${(recentBehavior.completionRate * 100).roundToInt()}%。"
                }
            }
            SuggestionPresentationModeUi.PERSONALIZED -> {
                // The personalized headline shows the rounded gap below the benchmark, for example
                // score 66 against 78 gives 12. At or above the benchmark, it shows encouragement
                // instead.
                val gap = (benchmark - score).coerceAtLeast(0.0).roundToInt()
                if (gap > 0) {
                    "当前得分 ${scoreText(score)}，比同龄基准低约 $gap 分。"
                } else {
                    "当前得分 ${scoreText(score)}，建议继续稳步加强。"
                }
            }
        }
    }

    private fun buildReasonSummary(
        dimension: ReportDimensionUi,
        score: Double,
        benchmark: Double,
        profile: AICoachProfile,
        recentBehavior: RecentBehaviorSnapshot
    ): String {
        // Reasons are checked in order: no recent tasks, a gap of 10 or more points, completion
        // below 0.50, then a default. The age band and style titles come from the coach profile.
        val gap = (benchmark - score).coerceAtLeast(0.0).roundToInt()
        return when {
            recentBehavior.totalTaskCount == 0 -> "最近还没有足够的任务信号，适合先用低门槛任务为 ${dimension.title} 建立基础习惯。"
            gap >= 10 -> "结合 ${profile.ageBand.title} 和 ${profile.preferredStyle.title}，当前 ${dimension.title} 得分偏低，建议优先恢复节奏。"
            recentBehavior.completionRate < 0.50 -> "最近完成率偏低，说明孩子当前更适合短周期、能快速拿到正反馈的任务。"
            else -> "当前 ${dimension.title} 仍有提升空间，建议继续保持现有节奏并做小幅加码。"
        }
    }

    private fun buildSuggestionEvidence(
        child: UserProfile,
        dimension: ReportDimensionUi,
        recentBehavior: RecentBehaviorSnapshot,
        profile: AICoachProfile
    ): List<String> {
        // Evidence always contains the age band, the style, a recent-window line and the focus
        // dimension. A weekly goal line is added only when a target exists, giving four or five
        // entries.
        val evidence = mutableListOf<String>()
        evidence += "年龄段：${profile.ageBand.title}"
        evidence += "偏好风格：${profile.preferredStyle.title}"
        if (recentBehavior.totalTaskCount > 0) {
            evidence += "近 7 天任务 ${recentBehavior.totalTaskCount} 个，活跃 ${recentBehavior.activeDays} 天，完成率 ${(recentBehavior.completionRate * 100).roundToInt()}%"
        } else {
            evidence += "近 7 天还没有形成有效任务样本"
        }
        if (child.weeklyGoalTarget > 0) {
            evidence += "当前周目标 ${child.weeklyGoalProgress}/${child.weeklyGoalTarget}，连续打卡 ${child.streakDays} 天"
        }
        evidence += "建议优先补强：${dimension.title}"
        return evidence
    }

    private fun weeklySummaryText(report: WeeklyReportSnapshot): String {
        // Follows a fixed precedence (plan setup, pace, goal, activity, review), so only the first
        // raised flag is described.
        return when {
            report.needsPlanSetup -> "当前还没有形成稳定计划，建议先发布 1-2 个短周期任务。"
            report.needsPaceAttention -> "本周任务已发布但推进偏慢，建议先把当天任务当天收口。"
            report.needsGoalAttention -> "距离本周目标还差 ${report.remainingGoalCount} 项，建议优先补关键任务。"
            report.needsActivityAttention -> "本周活跃天数偏少，建议先恢复每日触达频次。"
            report.needsReviewAttention -> "当前有 ${report.pendingReviewCount} 条待审核记录，建议尽快闭环。"
            report.status == WeeklyStatus.EXCELLENT -> "本周执行节奏很好，目标与打卡都在正向推进。"
            else -> "本周整体稳定，可以继续保持。"
        }
    }

    private fun weeklyGoalSubtitle(status: WeeklyStatus): String {
        return when (status) {
            WeeklyStatus.EXCELLENT -> "目标完成良好"
            WeeklyStatus.STABLE -> "目标推进稳定"
            WeeklyStatus.ATTENTION -> "建议及时跟进"
        }
    }

    /**
     * Highlights are collected in order and cut to three, so later lines drop out when earlier
     * ones fill the list. An empty list gets one starter line.
     */
    private fun weeklyHighlights(report: WeeklyReportSnapshot): List<String> {
        val highlights = mutableListOf<String>()
        if (report.isGoalAchieved()) {
            highlights += "本周目标已经达成，孩子正在形成稳定完成感。"
        }
        if (report.activeDays > 0) {
            highlights += "本周已活跃 ${report.activeDays} 天，执行节奏已被建立。"
        }
        if (report.topCategory != null) {
            highlights += "${report.topCategory.title} 是当前最有持续性的方向。"
        }
        if (report.planCompleted > 0) {
            highlights += "本周已有 ${report.planCompleted} 个计划进入有效推进状态。"
        }
        if (highlights.isEmpty()) {
            highlights += "先从一条容易完成的计划开始，系统会逐步给出更多洞察。"
        }
        return highlights.take(3)
    }

    /**
     * Alerts are cut to two, so when many flags are raised only the first two in this order
     * appear.
     */
    private fun weeklyAlerts(report: WeeklyReportSnapshot): List<String> {
        val alerts = mutableListOf<String>()
        if (report.needsPlanSetup) {
            alerts += "当前没有形成稳定的周计划。"
        }
        if (report.needsPaceAttention) {
            alerts += "本周计划已开始，但推进速度明显偏慢。"
        }
        if (report.needsGoalAttention) {
            alerts += "本周目标仍差 ${report.remainingGoalCount} 项，需要补关键动作。"
        }
        if (report.needsActivityAttention) {
            alerts += "活跃天数偏少，容易让节奏断掉。"
        }
        if (report.needsReviewAttention) {
            alerts += "仍有 ${report.pendingReviewCount} 条记录待家长审核。"
        }
        return alerts.take(2)
    }

    private fun weeklyRecommendationText(report: WeeklyReportSnapshot): String {
        // The precedence differs from weeklySummaryText: activity is checked before goal here. A
        // week short on both therefore shows the goal summary but the activity recommendation.
        return when {
            report.needsPlanSetup -> "先补 1 个简单、能快速完成的任务，帮孩子建立本周启动感。"
            report.needsPaceAttention -> "把计划数量控制在 1-2 个，并要求当天打卡当天审核。"
            report.needsActivityAttention -> "优先安排可在 10-15 分钟完成的小任务，把活跃天数先拉起来。"
            report.needsGoalAttention -> "剩余目标不多，建议先围绕最容易完成的一项补齐。"
            report.needsReviewAttention -> "先把待审核记录清掉，避免孩子失去即时反馈。"
            report.status == WeeklyStatus.EXCELLENT -> "本周可以适度加一点挑战，把当前节奏转成稳定习惯。"
            else -> "维持当前节奏，不要同时叠加太多新任务。"
        }
    }

    private fun buildMonthlyMetricSubtitle(metric: DimensionScoreSnapshot, report: MonthlyReportSnapshot): String {
        // These subtitles reuse month-wide figures rather than per-dimension data: the task count,
        // overall completion and active days, plus fixed text for the last two dimensions.
        return when (metric.dimension) {
            ReportDimensionUi.LEARNING -> "当前月内共 ${report.taskCount} 个任务样本"
            ReportDimensionUi.READING -> "完成率 ${(report.completionRate * 100).roundToInt()}%"
            ReportDimensionUi.EXERCISE -> "近月活跃 ${report.activeDays} 天"
            ReportDimensionUi.RESPONSIBILITY -> "结合审核与履约表现"
            ReportDimensionUi.PERSISTENCE -> "综合打卡、目标和信用"
        }
    }

    private fun buildSuggestionModeSubtitle(modeTitle: String?): String {
        // Recovers the mode by matching the card badge text against each mode's title. Anything
        // unmatched, including null, gets the personalized subtitle.
        return when (modeTitle) {
            SuggestionPresentationModeUi.STARTER.title -> SuggestionPresentationModeUi.STARTER.subtitle
            SuggestionPresentationModeUi.OBSERVING.title -> SuggestionPresentationModeUi.OBSERVING.subtitle
            else -> SuggestionPresentationModeUi.PERSONALIZED.subtitle
        }
    }

    private fun buildChildSubtitle(child: UserProfile): String {
        // Null or blank child codes are shown as "-".
        val code = child.childCode.orEmpty().ifBlank { "-" }
        return "$code · Lv.${child.level}"
    }

    private fun monthLabelShort(month: YearMonth): String {
        return "${month.monthValue}月"
    }

    private fun scoreText(score: Double): String {
        // Rounds first, then formats with no decimals. Locale.US keeps the digits ASCII whatever
        // the device locale. Halves round up, so 62.5 gives "63".
        return String.format(Locale.US, "%.0f", score.roundToInt().toDouble())
    }

    private fun weeklyStatusTone(status: WeeklyStatus): InsightTone {
        return when (status) {
            WeeklyStatus.EXCELLENT -> InsightTone.GREEN
            WeeklyStatus.STABLE -> InsightTone.PRIMARY
            WeeklyStatus.ATTENTION -> InsightTone.ORANGE
        }
    }

    private fun highestRiskTone(risks: List<RiskAlertSnapshot>): InsightTone {
        // Returns NEUTRAL when there are no alerts; otherwise the tone of the highest severity.
        return if (risks.isEmpty()) InsightTone.NEUTRAL else riskTone(risks.maxOf { it.severity })
    }

    private fun riskTone(severity: Int): InsightTone {
        // Alerts built in this class carry only severity 2 or 3, which map to ORANGE and RED.
        return when {
            severity >= 3 -> InsightTone.RED
            severity == 2 -> InsightTone.ORANGE
            else -> InsightTone.YELLOW
        }
    }

    private fun suggestionTone(
        presentationMode: SuggestionPresentationModeUi,
        severity: SuggestionSeverityUi
    ): InsightTone {
        // Starter and observing cards use one tone each; only personalized cards vary by severity.
        return when (presentationMode) {
            SuggestionPresentationModeUi.STARTER -> InsightTone.PRIMARY
            SuggestionPresentationModeUi.OBSERVING -> InsightTone.ORANGE
            SuggestionPresentationModeUi.PERSONALIZED -> when (severity) {
                SuggestionSeverityUi.HIGH -> InsightTone.RED
                SuggestionSeverityUi.MEDIUM -> InsightTone.GREEN
                SuggestionSeverityUi.WATCH -> InsightTone.BLUE
            }
        }
    }

    internal fun riskSortOrder(type: RiskTypeUi): Int {
        // Among alerts of equal severity, a lower value sorts first.
        return when (type) {
            RiskTypeUi.COMPLETION_DROP -> 1
            RiskTypeUi.CONSECUTIVE_DECLINE -> 0
            RiskTypeUi.CREDIT_DROP -> 2
        }
    }

    private fun toneToName(tone: InsightTone): String {
        // Tones reach the UI as enum name strings, so renaming an InsightTone constant changes the
        // value the UI receives.
        return tone.name
    }
}
