/*
 * Public risk-alert display state made only of strings, including badge text and tone.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class RiskAlertUiState(
    val id: String,
    val title: String,
    val message: String,
    val impact: String,
    val recommendation: String,
    val badgeText: String,
    val tone: String
)
