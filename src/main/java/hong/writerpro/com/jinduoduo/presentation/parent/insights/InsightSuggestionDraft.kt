package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

/**
 * Module-internal draft for one suggestion. Data-class equality compares every field, not just id.
 * sourceTemplateKey may be null.
 */
internal data class InsightSuggestionDraft(
    val id: String,
    val dimension: ReportDimensionUi,
    val severity: SuggestionSeverityUi,
    val presentationMode: SuggestionPresentationModeUi,
    val title: String,
    val headlineText: String,
    val reasonSummary: String,
    val evidence: List<String>,
    val prescription: String,
    val expectedOutcome: String,
    val taskTitle: String,
    val category: TaskCategory,
    val principal: Double,
    val rewardRate: Double,
    val durationDays: Int,
    val supplementaryCheckinLimit: Int,
    val sourceTemplateKey: String?
)
