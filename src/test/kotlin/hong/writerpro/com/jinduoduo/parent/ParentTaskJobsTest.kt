/*
 * Drives the parent's task editor and review tabs through the UI, while the child's actions
 * (accepting, submitting, requesting rewards) go straight to the repository. start adds a child
 * and deposits coins, optionally publishing a 100-coin task; each test then checks the balance
 * lines as coins move between available, planned, pending and paid. Direct calls use the
 * FamilyRepository instance that the screen observes, so their results appear on screen.
 */
package hong.writerpro.com.jinduoduo.parent

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import hong.writerpro.com.jinduoduo.start.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 4's jobs: the parent's task editor and approval tabs; the child's side is driven through the app's repository. */
class ParentTaskJobsTest : AppTest() {
    /**
     * Reads the view model's private familyRepository field by reflection, so the test acts on the
     * instance the screen shows rather than on a new one.
     */
    private val repository: FamilyRepository
        get() = ViewModelProvider(rule.activity)[AppRootViewModel::class.java].let {
            AppRootViewModel::class.java.getDeclaredField("familyRepository").apply { isAccessible = true }.get(it) as FamilyRepository
        }

    /**
     * Runs a repository call blocking on the test thread, in place of what the child would do on
     * their own device.
     */
    private fun child(block: suspend FamilyRepository.() -> Unit) = runBlocking { repository.block() }

    private val taskId get() = repository.familyState.value.activeTasks.first().id

    /** Adds a child in the parent center, deposits [coins] and, with a [title], publishes a task of 100 coins, 5 %, 7 days. */
    private fun start(coins: String, title: String? = null) {
        type("孩子昵称", "小明")
        type("孩子登录 PIN", "1234")
        click("添加孩子")
        see("小明 · KD-")
        click("任务")
        type("录入金币", coins)
        click("录入")
        see("已录入 $coins.00 金币")
        if (title != null) {
            type("标题", title)
            click("发布计划")
            see("已发布成长计划：$title")
        }
    }

    @Test
    fun depositAndPublishAManualTaskWithinTheFreePlan() {
        start("200")
        see("可用金币 200.00 · 计划中 0.00")
        type("标题", " ")
        rule.onNode(hasText("发布计划")).assertIsNotEnabled()
        type("标题", "练琴 30 分钟")
        // The expected payout is the 100 principal plus 5%: 105.00.
        see("预计兑付 105.00")
        click("发布计划")
        see("已发布成长计划：练琴 30 分钟")
        // Publishing moves the 100 principal from available to planned: 200 becomes 100 and 100.
        see("可用金币 100.00 · 计划中 100.00")
        see("本金 100.00")
        type("标题", "跳绳 100 下")
        // On the free plan one published challenge uses up the quota, so a second title leaves
        // publishing disabled.
        see("免费版已用完 1 个挑战名额。升级后可继续发布更多挑战。")
        rule.onNode(hasText("发布计划")).assertIsNotEnabled()
    }

    @Test
    fun theEditorShowsTheRefusalsOfTheRepository() {
        start("50")
        click("录入")
        // A second 录入 right after the deposit is refused with the prompt for an amount above 0.
        see("请输入大于 0 的金币数量")
        type("标题", "拼图")
        click("发布计划")
        // 50 available coins do not cover the 100-coin principal, so the repository's refusal
        // shows in a dialog.
        see("当前可用金币不足，至少需要 100.00 金币")
        click("知道了")
        gone("当前可用金币不足")
    }

    @Test
    fun smartModeIsGatedOnTheFreePlanAndPublishesOnAPaidOne() {
        start("500")
        see("智能生成为付费版功能，升级会员后可用")
        rule.onNode(hasText("智能生成")).assertIsNotEnabled()

        click("家长中心")
        // The email is unique per run because AuthStub refuses an address already registered in
        // this JVM.
        signUp("parent${System.nanoTime()}@example.com")
        payMonthly()
        click("任务")
        click("智能生成")
        click("生成推荐方案")
        see("已为 小明 生成")
        click("发布已选（1）")
        see("AI 成长教练已加入 1 个任务")
        see("待接受")
    }

    @Test
    fun cancellingAnOfferedTaskGivesItsPrincipalBack() {
        start("150", "读绘本")
        see("可用金币 50.00 · 计划中 100.00")
        click("取消任务")
        see("已取消发布：读绘本")
        // Cancelling before acceptance returns the principal: 50 + 100 = 150.
        see("可用金币 150.00 · 计划中 0.00")
    }

    @Test
    fun endingAnActiveTaskRefundsAndPaysEncouragement() {
        start("200", "整理书包")
        child { acceptTask(taskId) }
        see("进行中")
        click("结束任务")
        click("退回并追加鼓励金")
        type("鼓励金", "20")
        click("确认结束")
        see("已结束计划：整理书包，并转入 20.00 鼓励金币到待发放")
        // 200 deposited, less 100 principal, plus 100 refunded, less 20 encouragement leaves 180
        // available and 20 awaiting payout.
        see("可用金币 180.00 · 计划中 0.00 · 待兑付 20.00")
        see("已结束")
    }

    @Test
    fun checkInsAreReviewedSettledAndPaidOut() {
        start("100", "练字")
        val photo = listOf(ProofImageUpload("photo".toByteArray(), "image/png"))
        child {
            acceptTask(taskId)
            submitTaskForReview(taskId, "写了一页", 1, photo)
        }
        click("审核")
        see("写了一页")
        see("当前 0/7 · 通过后 1/7")
        rule.onNodeWithContentDescription("练字 凭证 1").performClick()
        see("1 / 1")
        click("关闭")
        click("驳回")
        see("驳回：练字")
        // Rejecting needs a reason; the confirm button stays disabled until one is typed.
        rule.onNode(hasText("确认驳回")).assertIsNotEnabled()
        type("驳回原因", "照片看不清")
        click("确认驳回")
        see("当前没有待审核记录")
        assertEquals("照片看不清", repository.familyState.value.activeTasks.single().lastRecordReviewNote)

        // The count 7 in this resubmission makes approval reach 7/7, after which the task settles
        // for the full 105.
        child { submitTaskForReview(taskId, "补齐七天", 7, photo) }
        see("通过后 7/7")
        click("通过")
        see("预计兑付 105.00")
        click("结算")
        see("待兑付 105.00 · 已兑付 0.00")
        click("确认兑付")
        see("待兑付 0.00 · 已兑付 105.00")
    }

    @Test
    fun rewardRequestsAreApprovedOrRejectedWithARefund() {
        start("100")
        val items = repository.familyState.value.rewardItems
        child {
            requestRewardRedemption(items.first { it.title == "周末动画片" }.id)
            requestRewardRedemption(items.first { it.title == "新文具" }.id)
        }
        // The two requests cost 15 and 40, so 100 drops to 45 as soon as they are made.
        see("可用金币 45.00")
        click("审核")
        see("新文具 · 40.00 金币")
        see("周末动画片 · 15.00 金币")
        // click takes the first matching button, which belongs to the first listed request, 新文具;
        // the remaining button then rejects 周末动画片.
        click("同意兑换")
        gone("新文具 · 40.00 金币")
        click("拒绝兑换")
        see("当前没有待处理的兑换申请")
        click("任务")
        // Only the rejected request is refunded: 45 + 15 = 60.
        see("可用金币 60.00")
        assertEquals(
            mapOf("新文具" to RedemptionStatus.APPROVED, "周末动画片" to RedemptionStatus.REJECTED),
            repository.familyState.value.rewardRequests.associate { it.item.title to it.status },
        )
    }
}
