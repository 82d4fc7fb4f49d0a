/*
 * Three suggestion severity levels; ordinals run WATCH 0, MEDIUM 1, HIGH 2.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal enum class SuggestionSeverityUi {
    WATCH,
    MEDIUM,
    HIGH
}
