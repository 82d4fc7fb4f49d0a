/*
 * Holds the ready-to-display text for one insight suggestion card, including its evidence lines;
 * because every field is a val, toggling isExpanded means calling copy with a new value.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class InsightSuggestionUiState(
    val id: String,
    val title: String,
    val badgeText: String,
    val headlineText: String,
    val reasonSummary: String,
    val evidence: List<String>,
    val taskTitle: String,
    val categoryTitle: String,
    val durationText: String,
    val rewardText: String,
    val principalText: String,
    val prescription: String,
    val expectedOutcome: String,
    val tone: String,
    val isExpanded: Boolean
)
