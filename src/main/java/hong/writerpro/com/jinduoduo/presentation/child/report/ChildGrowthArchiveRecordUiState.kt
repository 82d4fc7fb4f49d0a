/*
 * Display data for one archive record; note defaults to null, imageUrls to empty.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthArchiveRecordUiState(
    val id: String,
    val taskTitle: String,
    val timeText: String,
    val summaryText: String,
    val note: String? = null,
    val imageUrls: List<String> = emptyList()
)
