/*
 * Immutable display values for one record awaiting parent approval; proofImageUrls defaults to an
 * empty list, and hasPhoto is passed in separately rather than derived from it.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

data class PendingRecordUiState(
    val id: String,
    val title: String,
    val principalText: String,
    val note: String,
    val progressText: String,
    val nextProgressText: String,
    val proofImageUrls: List<String> = emptyList(),
    val hasPhoto: Boolean
)
