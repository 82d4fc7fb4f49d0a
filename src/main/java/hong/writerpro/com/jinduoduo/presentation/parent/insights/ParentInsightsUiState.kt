/*
 * Holds the immutable parent insights screen state; every field has a default, so a bare instance
 * means no children, free plan and weekly scope.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan

/**
 * weeklyInsights, monthlyInsights and message default to null, so readers must handle their
 * absence, and changed states come from copy().
 */
data class ParentInsightsUiState(
    val hasChildren: Boolean = false,
    val supportsReports: Boolean = false,
    val canShowUpgradeBar: Boolean = false,
    val currentPlan: SubscriptionPlan = SubscriptionPlan.FREE,
    val scope: InsightScopeUi = InsightScopeUi.WEEKLY,
    val childName: String = "",
    val heroPeriodText: String = "",
    val heroSubtitleText: String = "",
    val children: List<ParentInsightChildUiState> = emptyList(),
    val heroSummaries: List<InsightSummaryPillUiState> = emptyList(),
    val freeOverviewMetrics: List<InsightMetricUiState> = emptyList(),
    val lockedPreviews: List<LockedPreviewUiState> = emptyList(),
    val weeklyInsights: WeeklyInsightsUiState? = null,
    val monthlyInsights: MonthlyInsightsUiState? = null,
    val message: String? = null
)
