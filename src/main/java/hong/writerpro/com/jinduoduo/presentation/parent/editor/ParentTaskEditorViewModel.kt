/*
 * Backs a parent's screen for creating growth tasks for the selected child, either by hand or from
 * coach-generated templates, and also handles guarantee deposits and recent tasks. The screen
 * state comes from combining the repository's family state with a private local editor state, so
 * every edit is a copy-update of editorState and every repository change re-renders the screen.
 * Actions check input locally, then launch coroutines that call the repository inside runCatching
 * and put the returned text or the error text into the local message field. For smart creation, a
 * coach profile is built from recent tasks, handed to the coach engine, and the resulting plan is
 * flattened into template drafts that can be selected, published, or copied into the manual form.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.AICoachProfile
import hong.writerpro.com.jinduoduo.domain.logic.AIGrowthCoachEngine
import hong.writerpro.com.jinduoduo.domain.logic.CoachGoal
import hong.writerpro.com.jinduoduo.domain.logic.CoachPreferenceStyle
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.logic.TaskLibrary300
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskEndReason
import hong.writerpro.com.jinduoduo.domain.model.TaskEndSettlement
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import java.time.OffsetDateTime
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ParentTaskEditorViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {

    /**
     * Holds only input that belongs to this screen; the family data always comes from the
     * repository flow and is never copied in here.
     */
    private val editorState = MutableStateFlow(EditorLocalState())

    /**
     * WhileSubscribed(5_000) keeps the combine running for five seconds after the last collector
     * leaves, so a short gap in collection does not restart it; a default ParentTaskEditorUiState
     * is shown until the combined flow emits.
     */
    val uiState: StateFlow<ParentTaskEditorUiState> = combine(
        familyRepository.familyState,
        editorState
    ) { familyState, local ->
        mapState(familyState, local)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentTaskEditorUiState())

    /**
     * Stores the requested mode as is; mapState still forces MANUAL whenever the plan lacks AI, so
     * the stored mode and the shown mode can differ.
     */
    fun setCreationMode(mode: ParentTaskCreationModeUi) {
        editorState.update { it.copy(creationMode = mode) }
    }

    fun selectChild(childId: String) {
        // The repository reports whether the selection actually changed; when it did not, the
        // templates and selection are kept.
        val changed = familyRepository.selectChild(childId)
        if (!changed) return
        // The new name is read straight after selectChild, so this relies on the repository having
        // already updated familyState.
        val selectedName = familyRepository.familyState.value.currentChild.name
        // Templates were generated for the previous child's profile, so they and their selection
        // are dropped.
        editorState.update {
            it.copy(
                smartTemplates = emptyList(),
                selectedSmartTemplateIds = emptySet(),
                message = "已切换到 $selectedName"
            )
        }
    }

    fun updateDepositAmountInput(value: String) {
        editorState.update { it.copy(depositAmountInput = filterDecimalInput(value)) }
    }

    fun recordGuaranteeDeposit() {
        // The amount is read before launching, so the coroutine uses the input as it was at tap
        // time; input that does not parse, such as an empty field, is sent as 0.0 and the
        // repository decides whether to reject it.
        val amount = editorState.value.depositAmountInput.toDoubleOrNull()
        viewModelScope.launch {
            runCatching {
                familyRepository.recordGuaranteeDeposit(amount ?: 0.0)
            }.onSuccess { message ->
                editorState.update { it.copy(depositAmountInput = "", message = message) }
            }.onFailure { error ->
                showMessage(error.message ?: "录入金币失败")
            }
        }
    }

    fun updateManualTitle(value: String) {
        // Every manual-field setter clears the message, so old feedback disappears as soon as the
        // parent edits again.
        editorState.update { it.copy(manualTitle = value, message = null) }
    }

    fun updateManualCategory(category: TaskCategory) {
        editorState.update { it.copy(manualCategory = category, message = null) }
    }

    fun updateManualPrincipal(value: String) {
        editorState.update { it.copy(manualPrincipalInput = filterDecimalInput(value), message = null) }
    }

    fun updateManualRewardRate(value: String) {
        editorState.update { it.copy(manualRewardRateInput = filterDecimalInput(value), message = null) }
    }

    fun updateManualDuration(value: String) {
        editorState.update {
            // Example: duration "3" with supplementary "5" leaves supplementary at "3"; an empty
            // supplementary field becomes "0" here, and emptying the duration sets supplementary
            // to "0".
            val normalized = filterWholeNumberInput(value)
            val days = normalized.toIntOrNull() ?: 0
            val supplementary = it.manualSupplementaryInput.toIntOrNull() ?: 0
            // Supplementary check-ins can never exceed the plan duration.
            it.copy(
                manualDurationInput = normalized,
                manualSupplementaryInput = supplementary.coerceAtMost(days.coerceAtLeast(0)).toString(),
                message = null
            )
        }
    }

    fun updateManualSupplementary(value: String) {
        editorState.update {
            val normalized = filterWholeNumberInput(value)
            // Like the duration update above, this keeps supplementary check-ins within the plan days.
            val days = it.manualDurationInput.toIntOrNull() ?: 0
            // Example: with duration "10", typing "12" stores "10"; an empty field stays empty
            // because a null parse falls back to the normalized text.
            it.copy(manualSupplementaryInput = normalized.toIntOrNull()?.coerceAtMost(days)?.toString() ?: normalized, message = null)
        }
    }

    fun publishManualTask() {
        // The state is read once so that validation and publishing use the same snapshot. The
        // checks run in order and the first one that fails shows its message and stops.
        val local = editorState.value
        val principal = local.manualPrincipalInput.toDoubleOrNull()
        val rewardPercent = local.manualRewardRateInput.toDoubleOrNull()
        val durationDays = local.manualDurationInput.toIntOrNull()
        // Supplementary is not validated; a missing value is published as 0.
        val supplementary = local.manualSupplementaryInput.toIntOrNull()

        if (local.manualTitle.trim().isBlank()) {
            showMessage("请先填写任务名称")
            return
        }
        // Checking for null first also rejects text that passed the filter but does not parse,
        // such as ".".
        if (principal == null || principal <= 0.0) {
            showMessage("请填写有效的投入金币")
            return
        }
        if (rewardPercent == null || rewardPercent <= 0.0) {
            showMessage("请填写有效的完成奖励")
            return
        }
        if (durationDays == null || durationDays <= 0) {
            showMessage("请填写有效的计划周期")
            return
        }

        viewModelScope.launch {
            runCatching {
                // The concurrent slot limit is not checked here; mapState exposes it through
                // canPublishManualTask for the UI.
                familyRepository.publishTask(
                    TaskPublishDraft(
                        title = local.manualTitle,
                        category = local.manualCategory,
                        principal = principal,
                        rewardRate = rewardPercent / 100.0,
                        durationDays = durationDays,
                        supplementaryCheckinLimit = (supplementary ?: 0).coerceAtLeast(0)
                    )
                )
            }.onSuccess { message ->
                editorState.update { it.copy(manualTitle = "", message = message) }
            }.onFailure { error ->
                showMessage(error.message ?: "发布成长计划失败")
            }
        }
    }

    fun updateSmartGoal(goalUi: CoachGoalUi) {
        // Templates depend on the goal, so changing the goal discards the previous plan and its
        // selection.
        editorState.update {
            it.copy(
                smartGoal = goalUi,
                smartTemplates = emptyList(),
                selectedSmartTemplateIds = emptySet(),
                message = null
            )
        }
    }

    fun generateSmartPlan() {
        // Runs synchronously on the caller's thread against a snapshot of family state; nothing
        // here is launched in a coroutine.
        val familyState = familyRepository.familyState.value
        val child = familyState.currentChild
        val goal = editorState.value.smartGoal.toDomain()
        val profile = buildCoachProfile(
            child = child,
            goal = goal,
            allTasks = familyState.activeTasks
        )
        // The profile is built first because the engine reads age band and style from it; those
        // also appear in each summary.
        val plan = AIGrowthCoachEngine.generatePlan(profile)
        // Sections are flattened in order, and each draft's id is its library key, so selection
        // and lookups by id match on that key and firstOrNull returns the earliest draft with a
        // given key.
        val templates = plan.sections.flatMap { section ->
            section.templates.map { template ->
                SmartTemplateDraft(
                    id = template.libraryKey,
                    title = template.title,
                    summary = "${section.track.title} · 适配${profile.ageBand.title} · ${profile.preferredStyle.title}",
                    category = template.category,
                    principal = template.principal,
                    rewardRate = template.rewardRate,
                    durationDays = template.durationDays,
                    supplementaryCheckins = template.supplementaryCheckinLimit,
                    sourceTemplateKey = template.libraryKey
                )
            }
        }
        // The first generated template is preselected.
        editorState.update {
            it.copy(
                smartTemplates = templates,
                selectedSmartTemplateIds = templates.firstOrNull()?.let { first -> setOf(first.id) }.orEmpty(),
                message = "已为 ${child.name} 生成 ${templates.size} 条本地成长计划模板"
            )
        }
    }

    fun toggleSmartTemplate(templateId: String) {
        editorState.update {
            val set = it.selectedSmartTemplateIds.toMutableSet()
            // add returns false when the id is already selected, and that case switches the
            // selection off.
            if (!set.add(templateId)) {
                set.remove(templateId)
            }
            it.copy(selectedSmartTemplateIds = set, message = null)
        }
    }

    fun fillManualFromTemplate(templateId: String) {
        // An id that is not in the current templates, for example after the list was cleared, is
        // ignored.
        val template = editorState.value.smartTemplates.firstOrNull { it.id == templateId } ?: return
        editorState.update {
            it.copy(
                creationMode = ParentTaskCreationModeUi.MANUAL,
                manualTitle = template.title,
                manualCategory = template.category,
                manualPrincipalInput = template.principal.toInt().toString(),
                manualRewardRateInput = (template.rewardRate * 100).toInt().toString(),
                manualDurationInput = template.durationDays.toString(),
                manualSupplementaryInput = template.supplementaryCheckins.toString(),
                message = "已切换到手动创建。"
            )
        }
    }

    fun publishSmartTemplateNow(templateId: String) {
        // With a single template, publishSmartTemplates shows this title-specific message if the
        // publish succeeds.
        val template = editorState.value.smartTemplates.firstOrNull { it.id == templateId } ?: return
        publishSmartTemplates(listOf(template), "已一键发布：${template.title}")
    }

    fun publishSelectedSmartTemplates() {
        val local = editorState.value
        // The filter keeps the template order, not the order of selection, and ignores selected
        // ids that are not in the list.
        val selected = local.smartTemplates.filter { it.id in local.selectedSmartTemplateIds }
        if (selected.isEmpty()) {
            showMessage("请先选择一个或多个推荐方案")
            return
        }
        publishSmartTemplates(selected, "AI 成长教练已加入 ${selected.size} 个任务")
    }

    fun cancelRecentTask(taskId: String) {
        viewModelScope.launch {
            runCatching {
                // The UI offers this only for tasks whose canCancel is true, meaning status
                // OFFERED; the repository still decides the outcome.
                familyRepository.cancelUnacceptedTask(taskId)
            }.onSuccess { message ->
                showMessage(message)
            }.onFailure { error ->
                showMessage(error.message ?: "取消发布失败")
            }
        }
    }

    fun endRecentTask(
        taskId: String,
        reason: TaskEndReason,
        settlement: TaskEndSettlement,
        encouragementInput: String
    ) {
        // Text that does not parse becomes 0.0, so the task ends with no encouragement amount.
        val encouragement = encouragementInput.toDoubleOrNull() ?: 0.0
        viewModelScope.launch {
            runCatching {
                familyRepository.endActiveTask(taskId, reason, settlement, encouragement)
            }.onSuccess { message ->
                showMessage(message)
            }.onFailure { error ->
                showMessage(error.message ?: "结束计划失败")
            }
        }
    }

    fun clearMessage() {
        // Called by the UI once it has shown the current message.
        editorState.update { it.copy(message = null) }
    }

    // Publishes each template in turn; failures are remembered but do not stop the rest.
    private fun publishSmartTemplates(templates: List<SmartTemplateDraft>, successMessage: String) {
        viewModelScope.launch {
            // count and lastError are touched only inside this one coroutine, one template at a
            // time.
            var count = 0
            var lastError: String? = null
            templates.forEach { template ->
                runCatching {
                    familyRepository.publishTask(template.toPublishDraft())
                }.onSuccess {
                    count++
                }.onFailure {
                    lastError = it.message
                }
            }
            // The selection is cleared even when every publish failed.
            editorState.update {
                it.copy(
                    selectedSmartTemplateIds = emptySet(),
                    message = when {
                        // Example: three templates with two successes give the count message with
                        // 2; one template that succeeds shows the caller's message; with no
                        // successes, the last error is shown, or a default message if no error
                        // text exists.
                        count > 0 && templates.size == 1 -> successMessage
                        count > 0 -> "AI 成长教练已加入 $count 个任务"
                        else -> lastError ?: "AI 方案中的任务已存在，无需重复添加"
                    }
                )
            }
        }
    }

    private fun mapState(
        familyState: FamilyCloudState,
        local: EditorLocalState
    ): ParentTaskEditorUiState {
        // Without AI in the plan, the stored mode is ignored and MANUAL is shown.
        val aiAvailable = familyState.subscriptionPlan.includesAi
        val effectiveMode = if (aiAvailable) local.creationMode else ParentTaskCreationModeUi.MANUAL
        val concurrentChallengeLimit = familyState.subscriptionPlan.concurrentChallengeLimit
        // Tasks that are OFFERED, ACTIVE, PENDING or PENDING_SETTLEMENT each hold a slot. Example:
        // with a limit of 1 and one ACTIVE task, canPublishMoreChallenges is false.
        val runningChallenges = familyState.activeTasks.count { it.status in setOf(
            TaskStatus.OFFERED,
            TaskStatus.ACTIVE,
            TaskStatus.PENDING,
            TaskStatus.PENDING_SETTLEMENT
        ) }
        val canPublishMoreChallenges = runningChallenges < concurrentChallengeLimit
        val currentChild = familyState.currentChild
        // The preview uses the raw inputs, not the validated values, so it updates while the
        // parent types.
        val expectedPayout = calculateExpectedPayout(
            local.manualPrincipalInput,
            local.manualRewardRateInput
        )

        // canPublishManualTask checks only the title and the slot limit. The numeric fields are
        // validated when publishing.
        return ParentTaskEditorUiState(
            hasChildren = familyState.children.isNotEmpty(),
            supportsSmartCreation = aiAvailable,
            creationMode = effectiveMode,
            creationHint = effectiveMode.hint,
            currentChildId = currentChild.id,
            children = familyState.children.map {
                // One option per child in the repository's order; currentChildId marks which one
                // is selected.
                ChildOptionUiState(
                    id = it.id,
                    title = it.name,
                    subtitle = buildChildSubtitle(it)
                )
            },
            childName = currentChild.name,
            childCode = currentChild.childCode.orEmpty(),
            childAgeText = currentChild.age?.let { "$it 岁" } ?: "未设置",
            availableCoinsText = toCoins(currentChild.guaranteeBalance),
            reservedCoinsText = toCoins(currentChild.lockedPrincipalBalance),
            pendingCoinsText = toCoins(currentChild.pendingPayoutBalance),
            availableCoinsRaw = currentChild.guaranteeBalance,
            depositAmountInput = local.depositAmountInput,
            manualTitle = local.manualTitle,
            manualCategory = local.manualCategory,
            manualPrincipalInput = local.manualPrincipalInput,
            manualRewardRateInput = local.manualRewardRateInput,
            manualDurationInput = local.manualDurationInput,
            manualSupplementaryInput = local.manualSupplementaryInput,
            expectedPayoutText = toCoins(expectedPayout),
            canPublishManualTask = local.manualTitle.trim().isNotBlank() && canPublishMoreChallenges,
            canPublishMoreChallenges = canPublishMoreChallenges,
            challengeLimitHint = if (!canPublishMoreChallenges && familyState.subscriptionPlan == SubscriptionPlan.FREE) {
                "免费版已用完 1 个挑战名额。升级后可继续发布更多挑战。"
            } else {
                // Paid plans get no hint even when their limit is reached.
                null
            },
            smartGoal = local.smartGoal,
            smartLibraryCountText = "任务库资产：${TaskLibrary300.totalCount} 个模板（6 维度 x 50）",
            smartFormulaText = "结算规则：投入金币 x 奖励比例 x 完成率；完成率 < 70% 时扣减投入金币 5%；每缺失 1 次打卡再扣减投入金币 0.5%",
            smartTemplates = local.smartTemplates.map { template ->
                SmartTemplateUiState(
                    id = template.id,
                    title = template.title,
                    summary = template.summary,
                    categoryTitle = template.category.title,
                    principalText = "${template.principal.toInt()} 金币",
                    rewardText = "${(template.rewardRate * 100).toInt()}%",
                    durationText = "${template.durationDays} 天",
                    supplementaryText = "${template.supplementaryCheckins} 次补打卡",
                    expectedPayoutText = toCoins(
                        FinanceEngine.calculateTaskSettlement(
                            principal = template.principal,
                            rate = template.rewardRate,
                            completionRate = 1.0
                        ).payout
                    ),
                    isSelected = template.id in local.selectedSmartTemplateIds
                )
            },
            selectedSmartCount = local.selectedSmartTemplateIds.size,
            canPublishSelectedSmart = local.selectedSmartTemplateIds.isNotEmpty() && canPublishMoreChallenges,
            recentTasks = familyState.activeTasks.take(8).map(::mapRecentTask),
            message = local.message
        )
    }

    private fun mapRecentTask(task: GrowthTask): ParentEditorRecentTaskUiState {
        // canCancel and canEnd match the statuses cancelRecentTask and endRecentTask expect:
        // OFFERED for cancel and ACTIVE for end.
        return ParentEditorRecentTaskUiState(
            id = task.id,
            title = task.title,
            categoryTitle = task.category.title,
            durationDays = task.durationDays,
            principal = task.principal,
            principalText = toCoins(task.principal),
            status = task.status,
            statusText = task.status.title,
            metaText = "${task.category.title} · ${task.durationDays} 天",
            canCancel = task.status == TaskStatus.OFFERED,
            canEnd = task.status == TaskStatus.ACTIVE
        )
    }

    private fun buildChildSubtitle(child: UserProfile): String {
        // A null or blank code shows "-" and a missing age shows a placeholder label.
        val codeLabel = child.childCode?.ifBlank { null } ?: "-"
        val ageLabel = child.age?.let { "$it 岁" } ?: "未设置年龄"
        return "$codeLabel · $ageLabel"
    }

    private fun calculateExpectedPayout(
        principalInput: String,
        rewardInput: String
    ): Double {
        // Text that does not parse counts as 0 and negatives are clamped to 0. Example: "200" and
        // "15" give a principal of 200 and a rate of 0.15, settled at full completion.
        val principal = principalInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        val rewardRate = (rewardInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0) / 100.0
        return FinanceEngine.calculateTaskSettlement(
            principal = principal,
            rate = rewardRate,
            completionRate = 1.0
        ).payout
    }

    private fun buildCoachProfile(
        child: UserProfile,
        goal: CoachGoal,
        allTasks: List<GrowthTask>
    ): AICoachProfile {
        // Every figure below is computed from this filtered list only; with no recent tasks the
        // rate is 0.0, active days is 0 and the dominant category is null.
        val recentTasks = allTasks.filter(::isRecentTask)
        val completionRate = recentTasks
            .takeIf { it.isNotEmpty() }
            ?.map(::taskProgressRate)
            ?.average()
            ?: 0.0
        // Each task adds the calendar date of its latest timestamp, using that timestamp's own
        // offset; distinct dates are counted, so two tasks on one day count once.
        val activeDays = recentTasks
            .mapNotNull { it.progressReferenceDate() ?: DateTimeUtils.parse(it.createdAt) }
            .map { it.toLocalDate() }
            .distinct()
            .size
        // The most frequent category wins; on a tie, maxByOrNull keeps the first maximum in
        // iteration order.
        val preferredCategory = recentTasks
            .groupingBy { it.category }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key

        val gamifiedRatio = if (recentTasks.isEmpty()) {
            0.0
        } else {
            // Tasks whose source key has no library template count as not gamified. Only tasks
            // published from templates carry a key.
            recentTasks.count { task ->
                TaskLibrary300.templateFor(task.sourceTemplateKey)?.isGamified == true
            }.toDouble() / recentTasks.size
        }

        val preferredStyle = inferPreferenceStyle(
            recentTasks = recentTasks,
            activeDays = activeDays,
            completionRate = completionRate,
            gamifiedRatio = gamifiedRatio
        )

        // A missing age defaults to 8 and is clamped to 5..18, so 3 becomes 5 and 20 becomes 18;
        // every child aged 9 or under counts as liking games.
        val age = (child.age ?: 8).coerceIn(5, 18)
        val likesGames = age <= 9 || gamifiedRatio >= 0.35 || preferredStyle == CoachPreferenceStyle.PLAYFUL_CHALLENGE || preferredStyle == CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN

        return AICoachProfile(
            childName = child.name.ifBlank { "孩子" },
            age = age,
            likesGames = likesGames,
            goal = goal,
            preferredStyle = preferredStyle,
            recentTaskCount7Days = recentTasks.size,
            recentActiveDays7Days = activeDays,
            recentCompletionRate7Days = completionRate,
            recentDominantCategory7Days = preferredCategory
        )
    }

    // Low engagement leads to encouragement or play; otherwise the recent task mix decides the style.
    private fun inferPreferenceStyle(
        recentTasks: List<GrowthTask>,
        activeDays: Int,
        completionRate: Double,
        gamifiedRatio: Double
    ): CoachPreferenceStyle {
        if (recentTasks.isEmpty()) return CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN

        // These two shares can overlap with nothing and need not add up to 1; other categories
        // count in neither.
        val learningRatio = recentTasks.shareOf(setOf(TaskCategory.STUDY, TaskCategory.READING))
        val lifeRatio = recentTasks.shareOf(setOf(TaskCategory.CHORES, TaskCategory.CHARACTER, TaskCategory.SOCIAL))

        // The branches are checked in order. Example: completion 0.3 with a gamified ratio of 0.35
        // gives PLAYFUL_CHALLENGE. Completion 0.8, 5 active days, learning share 0.6 and a
        // gamified ratio of 0.2 give INDEPENDENT_EXPLORER, because that branch comes before
        // STEADY_ROUTINE.
        return when {
            completionRate < 0.40 || activeDays <= 2 -> {
                if (gamifiedRatio >= 0.30) CoachPreferenceStyle.PLAYFUL_CHALLENGE else CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN
            }
            gamifiedRatio >= 0.45 -> CoachPreferenceStyle.PLAYFUL_CHALLENGE
            learningRatio >= 0.55 && completionRate >= 0.65 -> CoachPreferenceStyle.INDEPENDENT_EXPLORER
            lifeRatio >= 0.50 || (activeDays >= 4 && completionRate >= 0.75) -> CoachPreferenceStyle.STEADY_ROUTINE
            else -> CoachPreferenceStyle.BALANCED
        }
    }

    private fun List<GrowthTask>.shareOf(targetCategories: Set<TaskCategory>): Double {
        // Guards against dividing by zero; an empty list has a share of 0.0.
        if (isEmpty()) return 0.0
        return count { it.category in targetCategories }.toDouble() / size
    }

    // A task counts as recent if it is running or done and was created or progressed within the last 7 days.
    private fun isRecentTask(task: GrowthTask): Boolean {
        // Offered tasks that are not yet accepted, and ended or failed tasks, are excluded
        // whatever their dates.
        if (task.status == TaskStatus.OFFERED || task.status == TaskStatus.ENDED || task.status == TaskStatus.FAILED) return false
        // The threshold is exactly six days before the current instant, time of day included; if
        // the current time cannot be parsed, no task counts as recent.
        val threshold = DateTimeUtils.parse(DateTimeUtils.nowIso())?.minusDays(6) ?: return false
        val createdAt = DateTimeUtils.parse(task.createdAt)
        val progressAt = task.progressReferenceDate()
        return (createdAt != null && createdAt >= threshold) ||
            (progressAt != null && progressAt >= threshold)
    }

    private fun GrowthTask.progressReferenceDate(): OffsetDateTime? {
        // Takes the latest of the timestamps that parse and skips null or unparseable ones;
        // returns null when none parse.
        return listOf(
            lastApprovedRecordAt,
            lastRecordReviewedAt,
            lastRecordSubmittedAt,
            completedAt,
            acceptedAt,
            createdAt
        ).mapNotNull(DateTimeUtils::parse).maxOrNull()
    }

    private fun taskProgressRate(task: GrowthTask): Double {
        // A plan with zero or fewer check-ins is treated as 1 to avoid dividing by zero.
        val planned = maxOf(task.effectivePlannedCheckins, 1)
        // A null count means full progress for COMPLETED and none otherwise; the result is clamped
        // to 0..planned. Example: 12 of 10 gives 1.0.
        val completed = minOf(
            maxOf(task.completedCheckins ?: if (task.status == TaskStatus.COMPLETED) planned else 0, 0),
            planned
        )
        return completed.toDouble() / planned.toDouble()
    }

    private fun CoachGoalUi.toDomain(): CoachGoal {
        // The when is exhaustive, so adding a CoachGoalUi value will not compile until it is
        // mapped here.
        return when (this) {
            CoachGoalUi.HABIT -> CoachGoal.HABIT
            CoachGoalUi.FOCUS -> CoachGoal.FOCUS
            CoachGoalUi.CONFIDENCE -> CoachGoal.CONFIDENCE
            CoachGoalUi.BALANCE -> CoachGoal.BALANCE
        }
    }

    private fun SmartTemplateDraft.toPublishDraft(): TaskPublishDraft {
        // Unlike manual publishing, this carries sourceTemplateKey, which later lets
        // buildCoachProfile look the task up in the library for its gamified ratio.
        return TaskPublishDraft(
            title = title,
            category = category,
            principal = principal,
            rewardRate = rewardRate,
            durationDays = durationDays,
            supplementaryCheckinLimit = supplementaryCheckins,
            sourceTemplateKey = sourceTemplateKey
        )
    }

    private fun showMessage(message: String) {
        // Replaces any current message; the other fields are left unchanged.
        editorState.update { it.copy(message = message) }
    }

    // Keeps digits and only the first decimal point.
    private fun filterDecimalInput(input: String): String {
        // Example: "1.2.3a" becomes "1.23". Minus signs are dropped, so negative values cannot be
        // typed.
        var seenDot = false
        return buildString {
            input.forEach { char ->
                when {
                    char.isDigit() -> append(char)
                    char == '.' && !seenDot -> {
                        seenDot = true
                        append(char)
                    }
                }
            }
        }
    }

    private fun filterWholeNumberInput(input: String): String {
        // Every non-digit is dropped rather than the input being cut short, so "1.5" becomes "15".
        return buildString {
            input.forEach { char ->
                if (char.isDigit()) append(char)
            }
        }
    }
}
