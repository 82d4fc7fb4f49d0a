/*
 * Carries one template's display fields, with every numeric value already turned into text, plus a
 * flag marking whether it is selected.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

data class SmartTemplateUiState(
    val id: String,
    val title: String,
    val summary: String,
    val categoryTitle: String,
    val principalText: String,
    val rewardText: String,
    val durationText: String,
    val supplementaryText: String,
    val expectedPayoutText: String,
    val isSelected: Boolean
)
