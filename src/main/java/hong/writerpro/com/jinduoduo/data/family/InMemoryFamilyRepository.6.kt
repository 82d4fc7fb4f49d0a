package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import java.util.UUID
import javax.inject.Singleton

@Singleton
class InMemoryFamilyRepository : FamilyRepository {
    /**
     * These lateinit fields must be assigned before any method here runs, or the first read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var parentProfile: UserProfile
    private lateinit var subscriptionPlan: SubscriptionPlan
    private lateinit var children: List<UserProfile>
    private var currentChildId: String? = null
    /**
     * Ledgers are keyed by child id, and every child added here gets an empty entry in all three.
     */
    private val rewardRequestLedgers = mutableMapOf<String, List<RewardRedemption>>()
    private val transactionLedgers = mutableMapOf<String, List<CoinTransaction>>()
    private val taskLedgers = mutableMapOf<String, List<GrowthTask>>()
    override suspend fun addChild(name: String, age: Int?, pin: String): String {
        // Two caps apply: the fixed 200-account ceiling and the plan's childLimit, whichever is
        // lower.
        check(children.size < 200) { "\u6700\u591a\u53ea\u80fd\u6dfb\u52a0 200 \u4e2a\u5b69\u5b50\u8d26\u53f7" }
        check(children.size < subscriptionPlan.childLimit) { "\u5f53\u524d\u65b9\u6848\u7684\u5b69\u5b50\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650" }
        val cleanName = name.trim()
        check(cleanName.isNotBlank()) { "\u8bf7\u5148\u586b\u5199\u5b69\u5b50\u59d3\u540d" }
        val cleanPin = normalizeChildPin(pin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        val child = UserProfile(id = UUID.randomUUID().toString(), name = cleanName, role = UserRole.CHILD, parentId = parentProfile.id, age = age, childCode = nextChildCode(), pin = cleanPin, isActive = true, dailyCoinLimit = 80)
        children = children + child
        rewardRequestLedgers[child.id] = emptyList()
        transactionLedgers[child.id] = emptyList()
        taskLedgers[child.id] = emptyList()
        // The first child ever added becomes the current child.
        if (children.size == 1) {
            currentChildId = child.id
        }
        // One timestamp is shared by publishState and persistFamilyStateImmediately.
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u6dfb\u52a0\u5b69\u5b50\uff1a${child.name}\uff08${child.childCode.orEmpty()}\uff09")
    }

    override suspend fun addChildrenBatch(prefix: String, count: Int, startAge: Int?, pin: String): String {
        check(subscriptionPlan.isPremium) { "\u6279\u91cf\u521b\u5efa\u4ec5\u5bf9\u4f1a\u5458\u5f00\u653e" }
        check(count > 0) { "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u6279\u91cf\u6570\u91cf" }
        val safePrefix = prefix.trim()
        check(safePrefix.isNotBlank()) { "\u8bf7\u5148\u586b\u5199\u6279\u91cf\u524d\u7f00" }
        val cleanPin = normalizeChildPin(pin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        // Clamped to the room left under 200. For example, with 190 children and count 20, only 10
        // are created.
        val maxAdditionalChildren = (200 - children.size).coerceAtLeast(0)
        check(maxAdditionalChildren > 0) { "\u6700\u591a\u53ea\u80fd\u6dfb\u52a0 200 \u4e2a\u5b69\u5b50\u8d26\u53f7" }
        val actualCount = minOf(count, maxAdditionalChildren)
        // Names run from prefix1 upward. Codes use index - 1 as the offset because children is not
        // extended until after the map.
        val newChildren = (1..actualCount).map { index ->
            UserProfile(
                id = UUID.randomUUID().toString(),
                name = "$safePrefix$index",
                role = UserRole.CHILD,
                age = startAge,
                childCode = nextChildCode(index - 1),
                parentId = parentProfile.id,
                pin = cleanPin,
                isActive = true,
                dailyCoinLimit = 80
            )
        }
        children = children + newChildren
        newChildren.forEach { child ->
            rewardRequestLedgers[child.id] = emptyList()
            transactionLedgers[child.id] = emptyList()
            taskLedgers[child.id] = emptyList()
        }
        // True only when the list was empty before this batch, so the first new child becomes
        // current.
        if (children.size == newChildren.size && newChildren.isNotEmpty()) {
            currentChildId = newChildren.first().id
        }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u6279\u91cf\u521b\u5efa ${newChildren.size} \u4e2a\u5b69\u5b50\u8d26\u53f7")
    }

    override suspend fun resetChildPin(childId: String, newPin: String): String {
        val cleanPin = normalizeChildPin(newPin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        val child = children.firstOrNull { it.id == childId }
        checkNotNull(child) { "\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b69\u5b50\u8d26\u53f7" }
        children = children.map { if (it.id == childId) it.copy(pin = cleanPin) else it }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u91cd\u7f6e ${child.name} \u7684 PIN")
    }

    override suspend fun setChildActive(childId: String, isActive: Boolean): String {
        val child = children.firstOrNull { it.id == childId }
        checkNotNull(child) { "\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b69\u5b50\u8d26\u53f7" }
        // A request that changes nothing returns early, without publishing or persisting.
        if (child.isActive == isActive) {
            return if (isActive) "${child.name} 已经是启用状态" else "${child.name} 已经是停用状态"
        }
        if (!isActive) {
            // The count still includes this child, so deactivation needs at least one other active
            // child.
            check(children.count { it.isActive } > 1) { "\u81f3\u5c11\u8981\u4fdd\u7559 1 \u4e2a\u542f\u7528\u4e2d\u7684\u5b69\u5b50\u8d26\u53f7" }
        }
        children = children.map {
            if (it.id == childId) it.copy(isActive = isActive) else it
        }
        if (!isActive && currentChildId == childId) {
            // If fallbackChildId returns null, currentChildId keeps pointing at the now inactive
            // child.
            currentChildId = fallbackChildId(childId) ?: currentChildId
        }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return if (isActive) "已启用 ${child.name}" else "已停用 ${child.name}"
    }
}
