package hong.writerpro.com.jinduoduo.presentation.root

/**
 * 孩子入口候选。
 */
data class ChildLoginCandidateUiState(
    val id: String,
    val name: String,
    val childCode: String,
)
