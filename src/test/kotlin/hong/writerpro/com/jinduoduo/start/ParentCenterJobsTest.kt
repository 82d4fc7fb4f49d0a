/*
 * Walks the parent center through sign-up and sign-in, child management, the access PIN and
 * membership payment. Tests that need an account call signUp, and payMonthly from the base class
 * marks the order paid before its final refresh.
 */
package hong.writerpro.com.jinduoduo.start

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 6 of the start: the parent's account, children, access PIN and membership. */
class ParentCenterJobsTest : AppTest() {
    /**
     * Unique per test instance, because accounts persist in memory across the JVM and a repeated
     * email is refused.
     */
    private val email = "parent${System.nanoTime()}@example.com"

    @Test
    fun registerSignOutAndSignInAgain() {
        signUp(email)
        click("退出登录")
        see("未登录")
        click("登录 / 注册")
        click("已有账号，去登录")
        type("邮箱", email)
        type("密码", "wrong-password")
        click("登录")
        // A wrong password is refused before the correct one signs in again.
        see("邮箱或密码错误")
        type("密码", "secret1")
        click("登录")
        see("已登录：$email")
    }

    @Test
    fun childrenAreAddedLimitedResetAndDeleted() {
        click("添加孩子")
        see("\u8bf7\u5148\u586b\u5199\u5b69\u5b50\u59d3\u540d")
        type("孩子昵称", "小明")
        type("孩子登录 PIN", "123")
        click("添加孩子")
        see("\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57")
        type("孩子登录 PIN", "1234")
        click("添加孩子")
        see("孩子（1）")
        // The free-plan limit notice appears once the first child exists.
        see("免费版最多管理1个孩子，开通会员后可以继续添加管理")
        click("重置 PIN")
        type("新的 4 位 PIN", "5678")
        click("确认重置")
        see("\u5df2\u91cd\u7f6e \u5c0f\u660e \u7684 PIN")
        click("停用")
        see("\u81f3\u5c11\u8981\u4fdd\u7559 1 \u4e2a\u542f\u7528\u4e2d\u7684\u5b69\u5b50\u8d26\u53f7")
        click("删除")
        click("确认删除")
        see("已删除孩子：小明")
        see("孩子（0）")
    }

    @Test
    fun parentAccessPinIsSetChangedAndTurnedOff() {
        type("家长访问 PIN", "1234")
        click("设置 PIN")
        see("家长访问保护：已开启")
        type("家长访问 PIN", "5678")
        click("修改 PIN")
        see("已更新家长访问保护 PIN")
        click("关闭保护")
        see("家长访问保护：未开启")
    }

    @Test
    fun membershipPaymentStaysUnpaidAndCouponIsRefused() {
        signUp(email)
        type("优惠码（可选）", "SAVE10")
        click("校验优惠码")
        see("优惠码无效")
        type("优惠码（可选）", "")
        click("去支付")
        see("订单 JD")
        // Payment opens the order's pay page through a view intent whose URL contains the JD order
        // path.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.contains("/pay/JD"))
        see("等待支付宝支付完成")
        click("刷新状态")
        // Refreshing keeps the order unpaid, since nothing marks it paid in this test, and the
        // plan stays free.
        see("等待支付宝支付完成")
        see("免费版 · 免费版支持 1 个孩子")
    }

    @Test
    fun aPaidPlanTakesMoreChildrenAndOneIsDeactivatedAndReactivated() {
        signUp(email)
        // The first child comes before the payment: the session refresh it causes asks the sign-in
        // stand-in, whose accounts are all on the free plan.
        type("孩子昵称", "小甲")
        type("孩子登录 PIN", "1234")
        click("添加孩子")
        see("孩子（1）")
        payMonthly()
        see("家庭会员")
        type("孩子昵称", "小乙")
        click("添加孩子")
        see("孩子（2）")
        click("批量添加")
        type("昵称前缀", "班级")
        type("数量", "2")
        type("统一登录 PIN", "1234")
        click("确认批量添加")
        // Batch adding two children brings the count from 2 to 4.
        see("孩子（4）")
        // click hits the first 停用 button; 启用 then turns that child back on.
        click("停用")
        see("已停用 ")
        click("启用")
        see("已启用 ")
    }

    @Test
    fun deletingTheAccountSignsOut() {
        signUp(email)
        click("删除账号")
        click("确认删除")
        see("未登录")
    }
}
