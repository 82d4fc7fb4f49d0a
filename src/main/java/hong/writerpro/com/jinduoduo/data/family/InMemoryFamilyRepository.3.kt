package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.roundToCoins
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.domain.model.RewardItem
import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.TransactionType
import javax.inject.Singleton

@Singleton
class InMemoryFamilyRepository : FamilyRepository {

    /**
     * Keyed by child id, which may be null when no child is current. Each list keeps the newest
     * request first.
     */
    private val rewardRequestLedgers = mutableMapOf<String?, List<RewardRedemption>>()

    private var rewardItems: List<RewardItem> = emptyList()

    private var currentChildId: String? = null

    override suspend fun requestRewardRedemption(itemId: String): String {
        val item = rewardItems.firstOrNull { it.id == itemId }
            ?: error("未找到要兑换的奖励")
        val child = currentChild()
        val existingRequest = rewardRequestLedgers[currentChildId].orEmpty()
            .any { it.item.id == itemId && it.status == RedemptionStatus.PENDING }
        // At most one pending request per item for the current child. An approved or rejected one
        // does not block a new request.
        if (existingRequest) {
            error("${item.title} 已在待审核中")
        }

        // The balance must cover the full cost. An equal balance is allowed and leaves zero.
        if (child.spendingAccount < item.cost) {
            error("当前可用金币不足，无法兑换 ${item.title}")
        }

        val now = DateTimeUtils.nowIso()
        // Coins are taken when the request is made, not on approval, so a pending request holds
        // its cost out of the balance. Approval leaves the balance unchanged, and rejection
        // refunds it.
        updateCurrentChild {
            it.copy(
                spendingAccount = (it.spendingAccount - item.cost).roundToCoins(),
            )
        }
        // Prepended so the newest request stays at the head of the list.
        rewardRequestLedgers[currentChildId] = listOf(
            RewardRedemption(
                item = item,
                childId = currentChildId,
                createdAt = now,
            ),
        ) + rewardRequestLedgers[currentChildId].orEmpty()

        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                reason = "申请兑换：${item.title}",
                delta = -item.cost,
                type = TransactionType.SPENDING,
                date = now,
            ),
        )
        publishState(now)
        return rememberMessage("已提交兑换申请：${item.title}")
    }

    override suspend fun approveRewardRequest(requestId: String) {
        val requests = rewardRequestLedgers[currentChildId].orEmpty()
        val request = requests.firstOrNull { it.id == requestId } ?: return
        // Unknown or already settled requests are ignored without publishing state.
        if (request.status != RedemptionStatus.PENDING) return

        val now = DateTimeUtils.nowIso()
        rewardRequestLedgers[currentChildId] = requests.map { redemption ->
            if (redemption.id == requestId) {
                redemption.copy(
                    status = RedemptionStatus.APPROVED,
                    updatedAt = now,
                )
            } else {
                redemption
            }
        }
        publishState(now)
    }

    override suspend fun rejectRewardRequest(requestId: String) {
        val requests = rewardRequestLedgers[currentChildId].orEmpty()
        val request = requests.firstOrNull { it.id == requestId } ?: return
        // Only a pending request can be rejected, so repeating a reject on the same id cannot
        // refund twice.
        if (request.status != RedemptionStatus.PENDING) return

        val now = DateTimeUtils.nowIso()
        rewardRequestLedgers[currentChildId] = requests.map { redemption ->
            if (redemption.id == requestId) {
                redemption.copy(status = RedemptionStatus.REJECTED)
            } else {
                redemption
            }
        }
        // Rejected requests give the reserved coins back.
        updateCurrentChild {
            it.copy(
                spendingAccount = (it.spendingAccount + request.item.cost).roundToCoins(),
            )
        }

        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                reason = "兑换退回：${request.item.title}",
                delta = request.item.cost,
                type = TransactionType.REFUND,
                date = now,
            ),
        )
        publishState(now)
    }

    override suspend fun acceptTask(taskId: String, signaturePngData: ByteArray?) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        // Only offered tasks can be accepted. Unknown ids and tasks in other states are ignored.
        if (task.status != TaskStatus.OFFERED) return

        replaceCurrentTask(taskId) {
            // If persisting the signature returns null, a local placeholder keyed by the task id
            // is stored instead.
            it.copy(
                status = TaskStatus.ACTIVE,
                updatedAt = now,
                signatureUrl = persistAcceptanceSignature(taskId, signaturePngData)
                    ?: "local://signature/$taskId",
            )
        }
        publishState(now)
    }

}
