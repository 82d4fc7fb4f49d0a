package hong.writerpro.com.jinduoduo.presentation.parent.insights

/**
 * Screen-local choices that the family data doesn't hold: the scope, the expanded suggestion cards
 * and the last message.
 */
internal data class ParentInsightsLocalState(
    val scope: InsightScopeUi = InsightScopeUi.WEEKLY,
    val expandedSuggestionIds: Set<String> = emptySet(),
    val message: String? = null
)
