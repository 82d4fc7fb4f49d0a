package hong.writerpro.com.jinduoduo.presentation.child.home

/**
 * Internal, so ChildHomeViewModel in this module can build and read it.
 */
internal data class TodayProgressSnapshot(
    val status: ChildTodayProgressStatus,
    val statusText: String,
    val subtitleText: String,
    val expectedCoins: Double,
    val progressValue: Float,
    val submittedCount: Int,
    val totalCount: Int
)
