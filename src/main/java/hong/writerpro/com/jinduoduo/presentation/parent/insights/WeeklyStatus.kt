/*
 * Three possible grades for a week: EXCELLENT, STABLE or ATTENTION.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal enum class WeeklyStatus {
    EXCELLENT,
    STABLE,
    ATTENTION
}
