/*
 * Three risk kinds that a RiskAlertSnapshot's type can take.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal enum class RiskTypeUi {
    CONSECUTIVE_DECLINE,
    COMPLETION_DROP,
    CREDIT_DROP
}
