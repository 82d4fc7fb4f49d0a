package hong.writerpro.com.jinduoduo.presentation.parent.editor

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

/**
 * Numeric fields hold raw input text, so defaults like "100" and "7" must be parsed before use.
 * Internal, so visible only within this module.
 */
internal data class EditorLocalState(
    val creationMode: ParentTaskCreationModeUi = ParentTaskCreationModeUi.MANUAL,
    val depositAmountInput: String = "",
    val manualTitle: String = "",
    val manualCategory: TaskCategory = TaskCategory.STUDY,
    val manualPrincipalInput: String = "100",
    val manualRewardRateInput: String = "5",
    val manualDurationInput: String = "7",
    val manualSupplementaryInput: String = "0",
    val smartGoal: CoachGoalUi = CoachGoalUi.BALANCE,
    val smartTemplates: List<SmartTemplateDraft> = emptyList(),
    val selectedSmartTemplateIds: Set<String> = emptySet(),
    val message: String? = null
)
