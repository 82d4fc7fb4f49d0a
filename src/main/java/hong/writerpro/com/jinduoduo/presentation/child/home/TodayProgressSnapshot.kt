package hong.writerpro.com.jinduoduo.presentation.child.home

/**
 * Private top-level class, so only code in this same file can use it.
 */
private data class TodayProgressSnapshot(
    val status: ChildTodayProgressStatus,
    val statusText: String,
    val subtitleText: String,
    val expectedCoins: Double,
    val progressValue: Float,
    val submittedCount: Int,
    val totalCount: Int
)
