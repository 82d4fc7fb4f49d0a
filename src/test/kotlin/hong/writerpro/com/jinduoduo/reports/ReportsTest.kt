/*
 * Checks the child's growth report and the parent's weekly and monthly insights on both plans. The
 * free test adds a child and looks for the gates. The paid test sets the plan through SessionStore
 * and builds two children with tasks directly in the repository. It then reads the figures on
 * screen, inspects the shared summary text and the exported PDF, and finally signs in as the child
 * to read its report.
 */
package hong.writerpro.com.jinduoduo.reports

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import hong.writerpro.com.jinduoduo.start.AppTest
import hong.writerpro.com.jinduoduo.stubs.PdfDocumentStandIn
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 6: the child's growth report and the parent's insights, free and paid, with the monthly share and PDF. */
@Config(shadows = [PdfDocumentStandIn::class])
class ReportsTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The same reflection as elsewhere: the view model's own FamilyRepository, so direct calls
     * show up on screen.
     */
    private fun repository() = AppRootViewModel::class.java.getDeclaredField("familyRepository")
        .apply { isAccessible = true }.get(ViewModelProvider(rule.activity)[AppRootViewModel::class.java]) as FamilyRepository

    /** The intent inside the chooser that the screen started last. */
    private fun shared(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun childSignsIn(pin: String, name: String) {
        click("切换到孩子端")
        type("4 位 PIN", pin)
        click("登录")
        see("你好，$name")
        click("报告")
    }

    @Test
    fun onTheFreePlanBothReportsShowTheirGates() {
        type("孩子昵称", "小明")
        type("孩子登录 PIN", "1234")
        click("添加孩子")
        see("孩子（1）")
        // The weekly view shows a free-plan notice; the monthly view still shows the three-month
        // trend heading.
        click("洞察")
        see("本周亮点")
        see("当前为免费版")
        click("月洞察")
        see("三个月趋势")
        // Leaving the gate for membership returns to the parent center, where the child list shows
        // again.
        click("去开通会员")
        see("孩子（1）")
        childSignsIn("1234", "小明")
        see("成长报告为会员功能")
    }

    @Test
    fun paidReportsShowTheirFiguresPublishShareAndExport() {
        val repository = repository()
        // The billing stand-in answers unpaid: the paid plan is set here, in test code only. The session is written off
        // the main thread, which the app's own session writes need meanwhile.
        val paid = thread { runBlocking { SessionStore(app).updateSubscriptionPlan(SubscriptionPlan.MONTHLY) } }
        // Waits for the write to finish and for the repository, which follows the session, to
        // report MONTHLY.
        rule.waitUntil(10_000) { !paid.isAlive && repository.familyState.value.subscriptionPlan == SubscriptionPlan.MONTHLY }
        runBlocking {
            repository.addChild("小明", 8, "1234")
            repository.addChild("小红", 10, "5678")
            // 小红 goes first, so the loop ends with 小明 selected and the single active task below is
            // 小明's; each child gets 300 coins and one accepted 50-coin, 1-day task.
            for ((name, task) in listOf("小红" to "练字", "小明" to "背单词")) {
                repository.selectChild(repository.familyState.value.children.first { it.name == name }.id)
                repository.recordGuaranteeDeposit(300.0)
                repository.publishTask(TaskPublishDraft(task, TaskCategory.STUDY, principal = 50.0, rewardRate = 0.1, durationDays = 1))
                repository.acceptTask(repository.familyState.value.activeTasks.single().id, byteArrayOf(1))
            }
            // 小明's task is approved and settled; 小红's stays active without a check-in.
            val taskId = repository.familyState.value.activeTasks.single().id
            repository.submitTaskForReview(taskId, "背完了", 1, listOf(ProofImageUpload("photo".toByteArray(), "image/png")))
            repository.approveTask(taskId)
            repository.settleTask(taskId)
        }
        click("洞察")
        see("本周已完成 1 个计划")
        // The chip texts carry the child codes in the order the children were added.
        click("小红 · KD-0002 · Lv.1")
        see("已切换到 小红 的成长洞察")
        see("本周任务已发布但推进偏慢")
        click("月洞察")
        see("完成率下降，需要调整任务强度")
        see("优先处理")
        click("小明 · KD-0001 · Lv.1")
        see("已切换到 小明 的成长洞察")
        // Learning: 0.7 * (0.55 * 1 + 0.25 * 1/4 + 0.2 * 0.81) * 100 + 0.3 * 78 = 77.6; the other months fall back.
        see("60 → 64 → 78（基准 78）")
        see("运动 · 7 天 · 本金 80.00 · 收益 7%")

        click("分享月报")
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("【金成长月报摘要】小明\n周期：2"))
        click("导出 PDF")
        val pdf = shared()
        assertEquals("application/pdf", pdf.type)
        val uri = pdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("hong.writerpro.com.jinduoduo.fileprovider", uri.authority)
        val bytes = File(app.cacheDir, "reports").listFiles()!!.single { it.name == uri.lastPathSegment }.readBytes()
        // ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets into bytes.
        val text = String(bytes, Charsets.ISO_8859_1)
        // Moves past the stream keyword of the first JPEG (DCTDecode) image; 7 is the length of
        // "stream\n".
        val image = text.indexOf("stream\n", text.indexOf("/DCTDecode")) + 7
        val page = BitmapFactory.decodeByteArray(bytes, image, bytes.size - image)
        // Some pixel in the strip x 28 to 199, y 28 to 59 must have a red channel under 128, which
        // an all-white page would not.
        assertTrue("the report is drawn", (28 until 200).any { x -> (28 until 60).any { y -> Color.red(page.getPixel(x, y)) < 128 } })

        click("展开查看详情")
        see("年龄段：6-8岁启蒙期")
        click("发布为任务")
        // Publishing the recommendation creates a real task for 小明, which later shows in the
        // child's history.
        see("已发布成长计划：每天阅读20分钟")

        childSignsIn("1234", "小明")
        see("Lv.1 · 0/5 星")
        // Learning: ((1/8) * 0.55 + (1/6) * 0.25 + 1 * 0.2) * 100 * 0.85 + 81 * 0.15 = 38.5; the mean of five is 10.8.
        see("38.5（基准 78.0）")
        see("10.8")
        see("0 → 0 → 39（基准 78）")
        see("背完了")
        see("发布成长计划：每天阅读20分钟 · 启蒙 · ")
        see("-60.00")
    }
}
