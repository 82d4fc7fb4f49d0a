/*
 * Backs the parent-center screen by merging the family repository's state flow with a screen-local
 * state flow into one UI state. Child and protection actions go through launchAction, which turns
 * each repository result or error into a message. Payments follow a fixed path: create an order,
 * publish its launch URL, then poll its status until paid or out of rounds, and write the paid
 * plan into the session store. Coupon checks and payment polling each keep one cancellable job, so
 * a newer request replaces the older one. Messages and the launch URL stay in local state until
 * clearMessage or consumePaymentLaunchUrl resets them.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.payment.KidbankMembershipPaymentRepository
import hong.writerpro.com.jinduoduo.data.payment.MembershipCouponPreview
import hong.writerpro.com.jinduoduo.data.payment.MembershipPaymentMethod
import hong.writerpro.com.jinduoduo.data.payment.MembershipPaymentStatus
import hong.writerpro.com.jinduoduo.domain.logic.LevelSystem
import hong.writerpro.com.jinduoduo.domain.logic.starsForRank
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserProfile

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ParentCenterViewModel @Inject constructor(
    private val familyRepository: FamilyRepository,
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore,
    private val paymentRepository: KidbankMembershipPaymentRepository
) : ViewModel() {
    /**
     * Holds the running coupon check so that the next preview or clearCouponPreview can cancel it
     * before starting anew.
     */
    private var couponPreviewJob: Job? = null
    /**
     * Holds the single polling or manual-refresh coroutine; every path that starts one cancels the
     * previous one first, so two loops never write pending-payment fields for different orders.
     */
    private var paymentPollingJob: Job? = null
    /**
     * Screen-only state such as spinners, messages, coupon results and the pending order; it is
     * not stored by any repository and is lost with the ViewModel.
     */
    internal val localState = MutableStateFlow(ParentCenterLocalState())

    /**
     * Recomputes on each emission of either flow; WhileSubscribed(5000) keeps the upstream alive
     * for five seconds after the last collector leaves. mapState also reads
     * childOverviewSnapshots(), which is not a flow, so new snapshots show only when one of these
     * two flows emits.
     */
    val uiState: StateFlow<ParentCenterUiState> = combine(familyRepository.familyState, localState) { familyState, localState ->
        mapState(familyState, localState)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ParentCenterUiState())

    /**
     * The message stays in state until this call or another action overwrites it.
     */
    fun clearMessage() {
        localState.update { it.copy(message = null) }
    }

    /**
     * The URL stays set after a successful order; resetting it here keeps later emissions from
     * carrying it again.
     */
    fun consumePaymentLaunchUrl() {
        localState.update { it.copy(paymentLaunchUrl = null) }
    }

    /**
     * Runs synchronously; the name is read after selection, so it is the newly current child, and
     * no message is set when the repository returns false.
     */
    fun selectChild(childId: String) {
        if (familyRepository.selectChild(childId)) {
            val currentName = familyRepository.familyState.value.currentChild.name
            localState.update { it.copy(message = "已切换到 $currentName") }
        }
    }

    /**
     * parseAgeInput runs inside the launched block, so its validation errors are caught there and
     * shown as the message instead of crashing.
     */
    fun addChild(name: String, ageInput: String, pin: String) {
        launchAction {
            familyRepository.addChild(name, parseAgeInput(ageInput), pin)
        }
    }

    /**
     * The count is passed to the repository unchanged; age parsing fails the same way as in
     * addChild.
     */
    fun addChildrenBatch(prefix: String, count: Int, ageInput: String, pin: String) {
        launchAction {
            familyRepository.addChildrenBatch(prefix, count, parseAgeInput(ageInput), pin)
        }
    }

    fun resetChildPin(childId: String, newPin: String) {
        launchAction { familyRepository.resetChildPin(childId, newPin) }
    }

    fun setChildActive(childId: String, isActive: Boolean) {
        launchAction { familyRepository.setChildActive(childId, isActive) }
    }

    fun deleteChild(childId: String) {
        launchAction { familyRepository.deleteChild(childId) }
    }

    fun updateParentAccessProtection(pin: String) {
        launchAction { familyRepository.updateParentAccessProtection(pin) }
    }

    fun disableParentAccessProtection() {
        launchAction { familyRepository.disableParentAccessProtection() }
    }

    fun startSubscriptionPayment(
        plan: SubscriptionPlan,
        method: MembershipPaymentMethod,
        couponCode: String?
    ) {
        // The free plan needs no order, so it is rejected before any network call.
        if (plan == SubscriptionPlan.FREE) {
            localState.update { it.copy(message = "请先选择月付或包年方案。") }
            return
        }
        // Stops the polling loop of an earlier order so it cannot overwrite the pending fields
        // this new order will set.
        paymentPollingJob?.cancel()
        viewModelScope.launch {
            // Clears leftovers of an earlier attempt; the pending order id, plan and method are
            // kept until the new result replaces them.
            localState.update {
                it.copy(
                    isCreatingPayment = true,
                    message = null,
                    couponErrorMessage = null,
                    isCheckingPaymentStatus = false,
                    paymentLaunchUrl = null,
                    pendingPaymentStatusText = null
                )
            }
            runCatching {
                paymentRepository.createMembershipPayment(plan, method, couponCode)
            }.onSuccess { order ->
                if (!order.freeOrder) {
                    localState.update {
                        it.copy(
                            message = null,
                            isCreatingPayment = false,
                            isCheckingPaymentStatus = true,
                            paymentLaunchUrl = order.paymentUrl,
                            pendingPaymentOrderId = order.orderId,
                            pendingPaymentPlan = order.plan,
                            pendingPaymentMethod = order.method,
                            pendingPaymentStatusText = "已拉起${order.method.title}支付，请完成后返回 App。"
                        )
                    }
                    // Polling starts as soon as the URL is published, while the user is still
                    // paying.
                    startPaymentPolling(order.orderId, order.plan, order.method)
                } else {
                    // An order the repository marks free needs no payment, so the plan is written
                    // to the session at once and every pending field is cleared.
                    sessionStore.updateSubscriptionPlan(order.plan)
                    localState.update {
                        it.copy(
                            isCreatingPayment = false,
                            isCheckingPaymentStatus = false,
                            paymentLaunchUrl = null,
                            pendingPaymentOrderId = null,
                            pendingPaymentPlan = null,
                            pendingPaymentMethod = null,
                            pendingPaymentStatusText = null,
                            message = "${order.plan.title}已开通。"
                        )
                    }
                }
            }.onFailure { error ->
                localState.update {
                    // The repository's error text is preferred; the fixed fallback applies only
                    // when the exception has no message.
                    it.copy(
                        isCreatingPayment = false,
                        isCheckingPaymentStatus = false,
                        message = error.message ?: "创建支付订单失败，请稍后重试。"
                    )
                }
            }
        }
    }

    /**
     * The code is trimmed before both the blank check and the request, so "  ABC " is sent as
     * "ABC".
     */
    fun previewSubscriptionCoupon(plan: SubscriptionPlan, couponCode: String) {
        val normalizedCode = couponCode.trim()
        // Cancelled even for blank input, so an older check does not finish after the error below.
        couponPreviewJob?.cancel()
        // Blank input sets an error directly without calling the repository.
        if (normalizedCode.isBlank()) {
            localState.update {
                it.copy(
                    isCheckingCoupon = false,
                    couponPreview = null,
                    couponErrorMessage = "请输入优惠码。"
                )
            }
            return
        }
        couponPreviewJob = viewModelScope.launch {
            localState.update {
                it.copy(
                    message = null,
                    isCheckingCoupon = true,
                    couponPreview = null,
                    couponErrorMessage = null
                )
            }
            // The raw preview is stored; mapState converts it for display through toUiState.
            runCatching {
                paymentRepository.previewMembershipCoupon(plan, normalizedCode)
            }.onSuccess { preview ->
                localState.update {
                    it.copy(
                        isCheckingCoupon = false,
                        couponPreview = preview,
                        couponErrorMessage = null
                    )
                }
            }.onFailure { error ->
                localState.update {
                    it.copy(
                        isCheckingCoupon = false,
                        couponPreview = null,
                        couponErrorMessage = error.message ?: "优惠码校验失败，请稍后重试。"
                    )
                }
            }
        }
    }

    /**
     * Cancels any running check and resets all three coupon fields at once.
     */
    fun clearCouponPreview() {
        couponPreviewJob?.cancel()
        localState.update {
            it.copy(
                isCheckingCoupon = false,
                couponPreview = null,
                couponErrorMessage = null
            )
        }
    }

    /**
     * Needs order id, plan and method from a previous order and returns silently if any is null.
     * It runs one check rather than the twenty-round loop and replaces any loop still running.
     */
    fun refreshPendingPaymentStatus() {
        val snapshot = localState.value
        val orderId = snapshot.pendingPaymentOrderId ?: return
        val plan = snapshot.pendingPaymentPlan ?: return
        val method = snapshot.pendingPaymentMethod ?: return
        paymentPollingJob?.cancel()
        paymentPollingJob = viewModelScope.launch {
            checkPaymentStatus(orderId, plan, method)
        }
    }

    /**
     * Reads the session once through first() rather than observing it; a null token becomes an
     * empty string, and both checks must pass before the repository is called.
     */
    fun deleteCurrentAccount() {
        viewModelScope.launch {
            localState.update { it.copy(isDeletingAccount = true, message = null) }
            val session = sessionStore.session.first()
            val token = session.parentAccessToken.orEmpty().trim()
            if (!session.parentAuthenticated) {
                localState.update {
                    it.copy(
                        isDeletingAccount = false,
                        message = "请先登录账号后再删除。"
                    )
                }
                return@launch
            }
            if (token.isBlank()) {
                localState.update {
                    it.copy(
                        isDeletingAccount = false,
                        message = "当前登录会话不支持删除账号，请使用邮箱账号登录后重试。"
                    )
                }
                return@launch
            }
            runCatching {
                authRepository.deleteAccount(token)
            }.onSuccess { successMessage ->
                sessionStore.clearChildSession()
                // The child session is cleared before the parent session; the success text
                // returned by the repository becomes the message.
                sessionStore.clearParentSession()
                localState.update {
                    it.copy(
                        isDeletingAccount = false,
                        message = successMessage
                    )
                }
            }.onFailure { error ->
                localState.update {
                    it.copy(
                        isDeletingAccount = false,
                        message = error.message ?: "删除账号失败，请稍后重试。"
                    )
                }
            }
        }
    }

    override fun onCleared() {
        couponPreviewJob?.cancel()
        paymentPollingJob?.cancel()
        super.onCleared()
    }

    /**
     * Each block returns its own success message; on failure the exception text or a generic
     * fallback is shown, so every action ends in exactly one message update.
     */
    private fun launchAction(block: suspend () -> String) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { message ->
                    localState.update { it.copy(message = message) }
                }
                .onFailure { error ->
                    localState.update { it.copy(message = error.message ?: "操作失败，请稍后重试。") }
                }
        }
    }

    /**
     * Builds the whole UI state from the two flow values plus the repository's overview snapshots;
     * it changes no state.
     */
    internal fun mapState(
        familyState: FamilyCloudState,
        localState: ParentCenterLocalState
    ): ParentCenterUiState {
        val overviewSnapshots = familyRepository.childOverviewSnapshots()
        val overviewMap = overviewSnapshots.associateBy { it.childId }
        val membership = familyState.subscriptionPlan
        val isPremium = membership.isPremium
        // Active children come first, then by name, with id as a final tie-breaker so equal names
        // keep a fixed order.
        val children = familyState.children.sortedWith(
            compareByDescending<UserProfile> { it.isActive }
                .thenBy { it.name }
                .thenBy { it.id }
        )
        val childOptions = children.map { child ->
            val childCode = child.childCode.orEmpty()
            ParentCenterChildUiState(
                id = child.id,
                name = child.name,
                childCode = childCode,
                ageText = child.age?.let { "$it 岁" } ?: "年龄未填写",
                statusText = if (child.isActive) "启用中" else "已停用",
                isActive = child.isActive,
                isSelected = child.id == familyState.currentChild.id
            )
        }
        val overviews = children.map { child ->
            val tier = LevelSystem.rankFor(child.level)
            val snapshot = overviewMap[child.id]
            // A child without a snapshot counts as having no performance record.
            val hasPerformanceRecord = snapshot?.hasPerformanceRecord == true
            // Label and tone below use the same thresholds, so they must change together; a score
            // of 85 with a record falls in the second branch, giving the second label and tone
            // PRIMARY.
            val performanceLabel = when {
                !hasPerformanceRecord -> "待建立"
                child.creditScore >= 90 -> "非常稳定"
                child.creditScore >= 80 -> "表现稳定"
                child.creditScore >= 70 -> "持续提升"
                else -> "需要陪伴"
            }
            val performanceTone = when {
                !hasPerformanceRecord -> "NEUTRAL"
                child.creditScore >= 90 -> "GREEN"
                child.creditScore >= 80 -> "PRIMARY"
                child.creditScore >= 70 -> "ORANGE"
                else -> "RED"
            }
            val weeklyTotal = snapshot?.weeklyPlanTotalCount ?: 0
            val weeklyCompleted = snapshot?.weeklyPlanCompletedCount ?: 0
            // No plans gives NEUTRAL; 3 of 3 or more gives GREEN; 2 of 3 gives PRIMARY. The badge
            // text below follows the same three cases.
            val weeklyTone = when {
                weeklyTotal == 0 -> "NEUTRAL"
                weeklyCompleted >= weeklyTotal -> "GREEN"
                else -> "PRIMARY"
            }
            ParentCenterOverviewUiState(
                id = child.id,
                name = child.name,
                childCode = child.childCode.orEmpty(),
                levelText = "Lv.${child.level}",
                rankTitle = tier.title,
                rankStarsText = "${child.starsForRank(tier)}/${LevelSystem.maxStarsPerRank}",
                streakText = "${child.streakDays} 天",
                completionRatio = (snapshot?.completionRatio ?: 0.0).toFloat().coerceIn(0f, 1f),
                completionText = "${(((snapshot?.completionRatio ?: 0.0) * 100)).toInt()}%",
                weeklyPlanText = if (weeklyTotal == 0) "暂无计划" else "$weeklyCompleted/$weeklyTotal",
                weeklyPlanBadgeText = when {
                    weeklyTotal == 0 -> "待建立"
                    weeklyCompleted >= weeklyTotal -> "本周达标"
                    else -> "执行中"
                },
                weeklyPlanTone = weeklyTone,
                creditTitle = performanceLabel,
                creditScoreText = if (hasPerformanceRecord) "信用分 ${child.creditScore}" else "等待第一条记录",
                creditTone = performanceTone,
                monthIncomeText = (snapshot?.monthIncome ?: 0.0).toCoins(),
                isSelected = child.id == familyState.currentChild.id
            )
        }
        // Capped at 200 whatever the plan's limit; with a limit of 1 and one child, 1 < 1 is false
        // and adding is disabled.
        val canAddChild = children.size < minOf(membership.childLimit, 200)
        // The hint appears only on a non-premium plan at or over its limit; premium users at the
        // limit get none.
        val membershipLimitHint = if (!isPremium && children.size >= membership.childLimit) {
            "免费版最多管理1个孩子，开通会员后可以继续添加管理"
        } else {
            null
        }
        // Protection counts as enabled only when the flag is on and a non-blank PIN hash exists.
        val parentAccessProtectionEnabled = familyState.parentAccessProtectionEnabled &&
            !familyState.parentAccessPinHash.isNullOrBlank()
        // This when is an expression with no else branch, so it must name every SubscriptionPlan
        // value; a new plan needs a branch here.
        val subscriptionPlanLabel = when (membership) {
            SubscriptionPlan.FREE -> "免费版"
            SubscriptionPlan.MONTHLY -> "月付"
            SubscriptionPlan.YEARLY -> "包年"
        }
        val subscriptionDetail = if (isPremium) {
            "当前已解锁多孩子、不限挑战和完整周报/月报。"
        } else {
            "免费版支持 1 个孩子、1 个挑战和基础概览。"
        }
        // The tone is a string key, not a color; GOLD for premium plans and BLUE otherwise.
        val membershipMetricText = if (isPremium) "GOLD" else "BLUE"
        return ParentCenterUiState(
            hasChildren = children.isNotEmpty(),
            childrenCount = children.size,
            children = childOptions,
            overviewCards = overviews,
            canAddMoreChildren = canAddChild,
            canBatchAddChildren = isPremium,
            childLimitHint = membershipLimitHint,
            parentAccessEnabled = parentAccessProtectionEnabled,
            currentPlanTitle = subscriptionPlanLabel,
            currentPlanSubtitle = subscriptionDetail,
            currentPlanTone = membershipMetricText,
            currentPlanFeatures = currentPlanFeatures(membership),
            payment = ParentCenterPaymentUiState(
                isCreatingPayment = localState.isCreatingPayment,
                isCheckingCoupon = localState.isCheckingCoupon,
                couponPreview = localState.couponPreview?.toUiState(),
                couponErrorMessage = localState.couponErrorMessage,
                isCheckingPaymentStatus = localState.isCheckingPaymentStatus,
                paymentLaunchUrl = localState.paymentLaunchUrl,
                pendingOrderId = localState.pendingPaymentOrderId,
                pendingPlanTitle = localState.pendingPaymentPlan?.title,
                pendingMethodTitle = localState.pendingPaymentMethod?.title,
                pendingStatusText = localState.pendingPaymentStatusText
            ),
            isDeletingAccount = localState.isDeletingAccount,
            message = localState.message
        )
    }

    /**
     * Produces two rows, child count and concurrent challenges, with values chosen only by
     * isPremium.
     */
    private fun currentPlanFeatures(plan: SubscriptionPlan): List<ParentCenterPlanFeatureUiState> {
        return listOf(
            ParentCenterPlanFeatureUiState(
                title = "孩子数量",
                value = if (plan.isPremium) "多孩子" else "1 个孩子"
            ),
            ParentCenterPlanFeatureUiState(
                title = "并发挑战",
                value = if (plan.isPremium) "不限挑战" else "1 个挑战"
            )
        )
    }

    /**
     * Blank input means no age and returns null; non-numeric or out-of-range input throws. " 7 "
     * gives 7, "2" and "abc" throw, and "" gives null, so callers must catch the exception.
     */
    private fun parseAgeInput(value: String): Int? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        val parsed = trimmed.toIntOrNull()
            ?: error("年龄请填写 3-18 的数字")
        check(parsed in 3..18) { "年龄请填写 3-18 的数字" }
        return parsed
    }

    private fun startPaymentPolling(
        orderId: String,
        expectedPlan: SubscriptionPlan,
        expectedMethod: MembershipPaymentMethod
    ) {
        // Replaces any earlier loop so only one order is polled at a time.
        paymentPollingJob?.cancel()
        paymentPollingJob = viewModelScope.launch {
            // Up to 20 status checks, 3 seconds apart
            repeat(20) { round ->
                if (checkPaymentStatus(orderId, expectedPlan, expectedMethod)) {
                    return@launch
                }
                if (round < 19) {
                    delay(3_000)
                }
            }
            // The pending order fields are kept after timing out, so refreshPendingPaymentStatus
            // can still query the same order.
            localState.update {
                it.copy(
                    isCheckingPaymentStatus = false,
                    pendingPaymentStatusText = "支付结果仍在确认中，返回后可点击“刷新状态”。"
                )
            }
        }
    }

    /**
     * Shared by the polling loop and the manual refresh; returns true only when the order is paid,
     * after the session and local state have been updated.
     */
    private suspend fun checkPaymentStatus(
        orderId: String,
        expectedPlan: SubscriptionPlan,
        expectedMethod: MembershipPaymentMethod
    ): Boolean {
        // The spinner is shown for the length of each query and cleared on every outcome below.
        localState.update {
            it.copy(
                isCheckingPaymentStatus = true,
                pendingPaymentStatusText = "正在确认${expectedMethod.title}支付结果..."
            )
        }
        val result = runCatching {
            paymentRepository.queryMembershipPayment(orderId, expectedPlan, expectedMethod)
        }
        // A failed query sets the message, so during polling each failing round sets it again.
        result.onFailure { error ->
            localState.update {
                it.copy(
                    isCheckingPaymentStatus = false,
                    message = error.message ?: "查询支付状态失败，请稍后重试。",
                    pendingPaymentStatusText = "支付结果确认中，可稍后再试。"
                )
            }
            return false
        }
        // Failure has already returned above, so this only unwraps the status.
        val paymentStatus = result.getOrThrow()
        if (!paymentStatus.isPaid) {
            localState.update {
                it.copy(
                    isCheckingPaymentStatus = false,
                    pendingPaymentStatusText = paymentStatus.toPendingStatusText()
                )
            }
            return false
        }
        // The plan written to the session comes from the reported status, not from the expected
        // plan passed in.
        sessionStore.updateSubscriptionPlan(paymentStatus.plan)
        localState.update {
            it.copy(
                isCheckingPaymentStatus = false,
                paymentLaunchUrl = null,
                pendingPaymentOrderId = null,
                pendingPaymentPlan = null,
                pendingPaymentMethod = null,
                pendingPaymentStatusText = null,
                message = "${paymentStatus.plan.title}已开通。"
            )
        }
        return true
    }

    /**
     * Status is compared in lowercase, so "CANCELLED" and "cancelled" give the same text; unknown
     * statuses are shown raw after the method title.
     */
    private fun MembershipPaymentStatus.toPendingStatusText(): String {
        val methodTitle = method.title
        return when (status.lowercase()) {
            "pending" -> "等待${methodTitle}支付完成，返回 App 后会继续确认。"
            "failed", "canceled", "cancelled", "closed" -> "${methodTitle}支付未完成，请重新发起支付。"
            else -> "${methodTitle}支付状态：$status"
        }
    }

    /**
     * Each amount goes through toAmountLabel; the scope label is passed through unchanged.
     */
    private fun MembershipCouponPreview.toUiState(): ParentCenterCouponPreviewUiState {
        return ParentCenterCouponPreviewUiState(
            code = code,
            originalAmountText = originalAmount.toAmountLabel(),
            discountAmountText = discountAmount.toAmountLabel(),
            finalAmountText = finalAmount.toAmountLabel(),
            scopeText = planScopeLabel
        )
    }

    /**
     * Whole amounts drop the decimals and others keep two: 30.0 gives "¥30" and 29.9 gives
     * "¥29.90".
     */
    private fun Double.toAmountLabel(): String {
        return if (this % 1.0 == 0.0) {
            "¥${toInt()}"
        } else {
            "¥%.2f".format(this)
        }
    }
}
