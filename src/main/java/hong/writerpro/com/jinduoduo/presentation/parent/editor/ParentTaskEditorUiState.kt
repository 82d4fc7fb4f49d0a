/*
 * Holds an immutable snapshot of what the parent task editor screen shows: the chosen child and
 * coin balances, the manual task form, the smart template choices, recent tasks and an optional
 * message. As a data class, it is changed by copy, so each update gives a new value and keeps the
 * fields it does not set.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

/**
 * Form inputs stay as raw strings, so the user's unparsed text is kept as typed. The defaults
 * agree with each other: creationHint is the MANUAL hint, and expectedPayoutText 105.00 equals
 * principal 100 plus 5 percent of it. Available coins appear both as formatted text and as the
 * Double availableCoinsRaw.
 */
data class ParentTaskEditorUiState(
    val hasChildren: Boolean = false,
    val supportsSmartCreation: Boolean = false,
    val creationMode: ParentTaskCreationModeUi = ParentTaskCreationModeUi.MANUAL,
    val creationHint: String = ParentTaskCreationModeUi.MANUAL.hint,
    val currentChildId: String = "",
    val children: List<ChildOptionUiState> = emptyList(),
    val childName: String = "",
    val childCode: String = "",
    val childAgeText: String = "",
    val availableCoinsText: String = "0.00",
    val reservedCoinsText: String = "0.00",
    val pendingCoinsText: String = "0.00",
    val availableCoinsRaw: Double = 0.0,
    val depositAmountInput: String = "",
    val manualTitle: String = "",
    val manualCategory: TaskCategory = TaskCategory.STUDY,
    val manualPrincipalInput: String = "100",
    val manualRewardRateInput: String = "5",
    val manualDurationInput: String = "7",
    val manualSupplementaryInput: String = "0",
    val expectedPayoutText: String = "105.00",
    val canPublishManualTask: Boolean = false,
    val canPublishMoreChallenges: Boolean = true,
    val challengeLimitHint: String? = null,
    val smartGoal: CoachGoalUi = CoachGoalUi.BALANCE,
    val smartLibraryCountText: String = "",
    val smartFormulaText: String = "",
    val smartTemplates: List<SmartTemplateUiState> = emptyList(),
    val selectedSmartCount: Int = 0,
    val canPublishSelectedSmart: Boolean = false,
    val recentTasks: List<ParentEditorRecentTaskUiState> = emptyList(),
    val message: String? = null,
)
