/*
 * A titled block of compliance text lines, visible only within its own module.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

internal data class ComplianceSectionUiState(
    val title: String,
    val lines: List<String>
)
