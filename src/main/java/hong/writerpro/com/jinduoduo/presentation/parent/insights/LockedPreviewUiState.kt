/*
 * Immutable title, subtitle and tone text for one locked preview; no field is nullable.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class LockedPreviewUiState(
    val title: String,
    val subtitle: String,
    val tone: String
)
