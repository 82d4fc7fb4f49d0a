package hong.writerpro.com.jinduoduo.child

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import hong.writerpro.com.jinduoduo.start.AppTest
import java.io.File
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 5's jobs, each run from MainActivity as a signed-in child; the parent's side goes through the app's repository. */
class ChildJobsTest : AppTest() {
    /** The app's own FamilyRepository (a singleton), as AppTest reaches it. */
    private val repository: FamilyRepository by lazy {
        val viewModel = ViewModelProvider(rule.activity)[AppRootViewModel::class.java]
        AppRootViewModel::class.java.getDeclaredField("familyRepository").apply { isAccessible = true }.get(viewModel) as FamilyRepository
    }

    /** Adds a child in the parent center, signs it in on the child side, then runs [setup] as the parent would. */
    private fun childWith(deposit: Double = 50.0, setup: suspend FamilyRepository.() -> Unit = {}) {
        type("孩子昵称", "小明")
        type("孩子登录 PIN", "2468")
        click("添加孩子")
        see("小明 · KD-")
        click("切换到孩子端")
        type("4 位 PIN", "2468")
        click("登录")
        see("你好，小明")
        runBlocking { repository.recordGuaranteeDeposit(deposit); repository.setup() }
    }

    private suspend fun FamilyRepository.publish(title: String, category: TaskCategory = TaskCategory.STUDY, makeUps: Int = 0): String {
        publishTask(TaskPublishDraft(title, category, principal = 10.0, rewardRate = 0.1, durationDays = 7, supplementaryCheckinLimit = makeUps))
        return familyState.value.activeTasks.first { it.title == title }.id
    }

    private fun task(title: String) = repository.familyState.value.activeTasks.first { it.title == title }

    /** Answers the system photo picker with a small PNG file. */
    private fun pickPhoto() {
        click("选择照片")
        val file = File(rule.activity.cacheDir, "proof.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        see("已压缩为 40×30")
    }

    @Test
    fun taskListGroupsByStatusAndAcceptsFromTheList() {
        childWith { publish("每日跳绳", TaskCategory.EXERCISE) }
        click("任务")
        see("待接受（1）")
        see("进行中（0）")
        see("每日跳绳")
        click("接受")
        see("进行中（1）")
        see("待接受（0）")
    }

    @Test
    fun signingAnOfferedTaskAcceptsIt() {
        childWith { publish("整理书包") }
        click("任务")
        click("整理书包")
        see("先签一笔，再开始执行这项成长计划。")
        rule.onNodeWithText("签名并接受").assertIsNotEnabled()
        rule.onNodeWithContentDescription("签名板").performScrollTo().performTouchInput { swipeRight() }
        click("签名并接受")
        see("去打卡（建议传图）")
        val signature = File(Uri.parse(task("整理书包").acceptanceSignatureUrl).path!!)
        assertEquals(TaskStatus.ACTIVE, task("整理书包").status)
        assertEquals("PNG", signature.readBytes().copyOfRange(1, 4).decodeToString())
    }

    @Test
    fun checkInWithAPhotoUploadsItAndWaitsForReview() {
        childWith { acceptTask(publish("拍照上传 整理书桌")) }
        click("任务")
        click("拍照上传 整理书桌")
        click("去打卡（需传图）")
        click("提交打卡")
        see("请先准备一张照片")
        pickPhoto()
        type("下次可以更注意什么？", "书桌收拾干净了")
        click("提交打卡")
        see("已提交，等待家长审核")
        see("已提交的照片")
        val url = task("拍照上传 整理书桌").proofImageUrls.single()
        val bytes = URL(url).readBytes()
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        assertEquals("书桌收拾干净了", task("拍照上传 整理书桌").proofNote)
    }

    @Test
    fun makeUpRequestGoesWithTheCheckIn() {
        childWith { acceptTask(publish("练字", makeUps = 2)) }
        click("任务")
        click("练字")
        see("本周期可补打卡 2 次")
        click("去打卡（建议传图）")
        click("申请补记录")
        type("补记录次数", "3")
        click("保存补记录")
        see("补记录次数需在 1 到 2 之间")
        type("补记录次数", "2")
        click("保存补记录")
        see("本次已申请 2 次补记录")
        pickPhoto()
        click("提交打卡")
        see("已申请补记录：${LocalDate.now()} · 2 次")
        assertEquals(3, task("练字").pendingCheckins)
    }

    @Test
    fun rejectedCheckInShowsTheReasonAndCanBeResubmitted() {
        childWith {
            val id = publish("背古诗")
            acceptTask(id)
            submitTaskForReview(id, "背完了")
            rejectTask(id, "第二首没背熟")
        }
        click("任务")
        see("退回原因：第二首没背熟")
        click("背古诗")
        see("家长已退回上次记录，请修改后重新提交。")
        click("重新提交")
        pickPhoto()
        click("提交打卡")
        see("已提交，等待家长审核")
        assertEquals(TaskStatus.PENDING, task("背古诗").status)
    }

    @Test
    fun rewardStoreRequestsWhatTheChildCanAfford() {
        childWith(deposit = 20.0)
        click("商店")
        see("20.00")
        // 外出骑行 (28) and 新文具 (40) are beyond the balance: their buttons say so and stay off.
        rule.onAllNodesWithText("金币不足").assertCountEquals(2)[1].assertIsNotEnabled()
        click("兑换")
        see("已提交兑换申请：周末动画片")
        see("5.00")
        rule.onAllNodesWithText("待审核").assertCountEquals(2)
    }

    @Test
    fun profileShowsLevelRankAndStreakAndItsSheets() {
        childWith()
        click("我的")
        see("Lv.1 · 连续打卡 0 天")
        see("段位：小学士")
        see("3 天 · 100 XP · 当前目标")
        click("成长指南")
        see("金榜状元：Lv.41-50")
        Espresso.pressBack()
        click("服务协议")
        see("金币是家庭内部的成长积分")
        Espresso.pressBack()
        click("隐私政策")
        see("按家庭码同步到家庭云端")
    }
}
