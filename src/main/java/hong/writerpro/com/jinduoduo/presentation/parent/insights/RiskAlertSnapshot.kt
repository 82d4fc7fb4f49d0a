/*
 * Carries one risk alert: its typed category, display texts and integer severity.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal data class RiskAlertSnapshot(
    val id: String,
    val type: RiskTypeUi,
    val title: String,
    val message: String,
    val impact: String,
    val recommendation: String,
    val severity: Int
)
