package hong.writerpro.com.jinduoduo.presentation.child.profile

/**
 * A titled group of text lines.
 */
internal data class ComplianceSectionUiState(
    val title: String,
    val lines: List<String>,
)
