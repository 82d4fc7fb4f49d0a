package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.roundToCoins
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskEndReason
import hong.writerpro.com.jinduoduo.domain.model.TaskEndSettlement
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.TransactionType
import javax.inject.Singleton

@Singleton
class InMemoryFamilyRepository : FamilyRepository {

    private var currentChildId: String

    override suspend fun settleTask(taskId: String) {
        val now = DateTimeUtils.nowIso()
        // Unknown ids and tasks not awaiting settlement return silently, so a repeated call cannot
        // pay out twice.
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING_SETTLEMENT) return

        val settlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rewardRate = task.rewardRate,
            completionRate = task.completionRate,
            plannedCheckins = task.effectivePlannedCheckins,
            approvedCheckins = task.approvedCheckins
        )

        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.COMPLETED,
                pendingCheckinDate = null,
                pendingCheckinNote = null,
                pendingCheckinSubmittedAt = null,
                pendingCheckinReviewNote = null,
                pendingCheckinPhotos = emptyList(),
                pendingCheckinId = null,
                settledAt = now
            )
        }
        // The principal leaves the investment account, floored at 0. Only `settlement.payout` is
        // credited, and it goes to savings rather than back to spending.
        updateCurrentChild { child ->
            child.copy(
                investmentAccount = roundToCoins((child.investmentAccount - task.principal).coerceAtLeast(0.0)),
                savingsAccount = roundToCoins(child.savingsAccount + settlement.payout)
            )
        }
        // State is published once, after both the task and the balances have changed.
        publishState(now)
    }

    override suspend fun confirmPendingPayout() {
        val now = DateTimeUtils.nowIso()
        // The entire savings balance moves to charity. Both arguments read the old `child`, so
        // charity receives the balance from before it is zeroed.
        updateCurrentChild { child ->
            child.copy(
                savingsAccount = 0.0,
                charityAccount = roundToCoins(child.charityAccount + child.savingsAccount)
            )
        }
        publishState(now)
    }

    override suspend fun publishTask(draft: TaskPublishDraft): String {
        val normalizedTitle = draft.title.trim()
        if (normalizedTitle.isBlank()) {
            throw IllegalStateException("请先填写任务名称")
        }

        val normalizedPrincipal = roundToCoins(draft.principal.coerceAtLeast(0.0))
        // The rate is kept within 1%–30%, the duration is at least one day, and supplementary
        // check-ins never exceed the duration. For example, a duration of 0 with a limit of 5
        // gives 1 and 1.
        val normalizedRate = draft.rewardRate.coerceIn(0.01, 0.30)
        val normalizedDuration = maxOf(draft.durationDays, 1)
        val normalizedSupplementary = draft.supplementaryCheckinLimit.coerceIn(0, normalizedDuration)
        val child = currentChild()
        val now = DateTimeUtils.nowIso()

        // Checks run in this order: title, quota, duplicate, balance. The first failure throws,
        // and nothing has been changed by then.
        if (!canPublishMoreChallenges()) {
            throw IllegalStateException("免费版已用完 1 个挑战名额。升级后可继续发布更多挑战。")
        }

        if (hasDuplicateActiveTask(normalizedTitle, child.id)) {
            throw IllegalStateException("同名进行中任务已存在，请勿重复创建。")
        }

        // A principal of 0 passes this check, so a zero-principal task can be published.
        if (child.guaranteeBalance < normalizedPrincipal) {
            throw IllegalStateException("当前可用金币不足，至少需要 ${normalizedPrincipal.toCoins()} 金币")
        }

        val publishedTask = GrowthTask(
            childId = child.id,
            title = normalizedTitle,
            category = draft.category,
            principal = normalizedPrincipal,
            rewardRate = normalizedRate,
            durationDays = normalizedDuration,
            plannedCheckins = normalizedDuration,
            supplementaryCheckinLimit = normalizedSupplementary,
            status = TaskStatus.OFFERED,
            createdAt = now,
            sourceTemplateKey = draft.sourceTemplateKey
        )

        // The principal is locked by moving it from spending to investment. The task starts as
        // OFFERED, with planned check-ins equal to the duration.
        updateCurrentChild {
            it.copy(
                spendingAccount = roundToCoins(it.spendingAccount - normalizedPrincipal),
                investmentAccount = roundToCoins(it.investmentAccount + normalizedPrincipal)
            )
        }
        // The new task is prepended so the newest appears first.
        setCurrentTasks(listOf(publishedTask) + currentTasks())
        prependCurrentTransaction(
            CoinTransaction(
                childId = child.id,
                title = "发布成长计划：$normalizedTitle",
                amount = normalizedPrincipal,
                type = TransactionType.SPENDING,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已发布成长计划：$normalizedTitle，并锁定 ${normalizedPrincipal.toCoins()} 投入金币。")
    }

    override suspend fun recordGuaranteeDeposit(amount: Double): String {
        // Negative input is clamped to 0 and then rejected, as are amounts that round to zero.
        val normalizedAmount = roundToCoins(amount.coerceAtLeast(0.0))
        if (normalizedAmount <= 0.0) {
            throw IllegalStateException("请输入大于 0 的金币数量")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild { child ->
            child.copy(
                spendingAccount = roundToCoins(child.spendingAccount + normalizedAmount)
            )
        }
        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "录入计划金币",
                amount = normalizedAmount,
                type = TransactionType.INCOME,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已录入 ${normalizedAmount.toCoins()} 金币")
    }

    override suspend fun cancelUnacceptedTask(taskId: String): String {
        val task = currentTasks().firstOrNull { it.id == taskId }
            ?: throw IllegalStateException("未找到要取消的任务")
        // Only OFFERED tasks can be cancelled. The task is removed outright rather than marked,
        // and its principal returns to spending.
        if (task.status != TaskStatus.OFFERED) {
            throw IllegalStateException("只有待接受任务可以取消发布")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild { child ->
            child.copy(
                spendingAccount = roundToCoins(child.spendingAccount + task.principal),
                investmentAccount = roundToCoins((child.investmentAccount - task.principal).coerceAtLeast(0.0))
            )
        }
        setCurrentTasks(currentTasks().filterNot { it.id == taskId })
        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "取消任务退回：${task.title}",
                amount = task.principal,
                type = TransactionType.REFUND,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已取消发布：${task.title}")
    }

    override suspend fun endActiveTask(
        taskId: String,
        reason: TaskEndReason,
        settlement: TaskEndSettlement,
        encouragementAmount: Double
    ): String {
        val task = currentTasks().firstOrNull { it.id == taskId }
            ?: throw IllegalStateException("未找到要结束的任务")
        if (task.status != TaskStatus.ACTIVE) {
            throw IllegalStateException("只有进行中任务可以结束")
        }

        // A negative amount becomes 0. The amount is only checked and applied when the settlement
        // is ENCOURAGEMENT; otherwise it is ignored.
        val normalizedEncouragement = roundToCoins(encouragementAmount.coerceAtLeast(0.0))
        val child = currentChild()
        // The principal is refunded before the encouragement is paid, so the encouragement may
        // draw on that refunded principal as well as the current balance.
        val availableAfterRefund = child.guaranteeBalance + task.principal
        if (settlement == TaskEndSettlement.ENCOURAGEMENT && normalizedEncouragement <= 0.0) {
            throw IllegalStateException("请输入大于 0 的鼓励金币")
        }
        if (settlement == TaskEndSettlement.ENCOURAGEMENT && availableAfterRefund < normalizedEncouragement) {
            throw IllegalStateException("当前可用金币不足以发放鼓励金")
        }

        val now = DateTimeUtils.nowIso()
        // Both balances are recomputed from the profile passed in here rather than the earlier
        // `child` snapshot. The encouragement moves from spending into savings, and only in
        // ENCOURAGEMENT mode.
        updateCurrentChild { profile ->
            val refundedGuarantee = roundToCoins(profile.spendingAccount + task.principal)
            val unlockedPrincipal = roundToCoins((profile.investmentAccount - task.principal).coerceAtLeast(0.0))
            if (settlement == TaskEndSettlement.ENCOURAGEMENT) {
                profile.copy(
                    spendingAccount = roundToCoins(refundedGuarantee - normalizedEncouragement),
                    investmentAccount = unlockedPrincipal,
                    savingsAccount = roundToCoins(profile.savingsAccount + normalizedEncouragement)
                )
            } else {
                profile.copy(
                    spendingAccount = refundedGuarantee,
                    investmentAccount = unlockedPrincipal
                )
            }
        }
        // The end reason and settlement are stored as their display titles. All active and pending
        // check-in state is cleared.
        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.ENDED,
                endedAt = now,
                endReason = reason.title,
                endSettlement = settlement.title,
                encouragementAmount = if (settlement == TaskEndSettlement.ENCOURAGEMENT) normalizedEncouragement else null,
                activeCheckinDate = null,
                pendingCheckinDate = null,
                pendingCheckinNote = null,
                pendingCheckinSubmittedAt = null,
                pendingCheckinReviewNote = null,
                pendingCheckinPhotos = emptyList(),
                pendingCheckinId = null
            )
        }
        publishState(now)
        return if (settlement == TaskEndSettlement.ENCOURAGEMENT) {
            "已结束计划：${task.title}，并转入 ${normalizedEncouragement.toCoins()} 鼓励金币到待发放"
        } else {
            "已结束计划：${task.title}，计划金币已退回可用金币"
        }
    }

}
