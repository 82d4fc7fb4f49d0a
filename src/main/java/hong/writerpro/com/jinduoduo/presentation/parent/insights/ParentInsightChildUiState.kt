package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class ParentInsightChildUiState(
    val childId: String,
    val name: String,
    val subtitle: String,
    val isSelected: Boolean
)
