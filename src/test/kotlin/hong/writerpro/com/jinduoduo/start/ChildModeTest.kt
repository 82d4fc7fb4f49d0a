/*
 * Exercises child mode against the running family: the child's sign-in, binding a family code, and
 * the PIN gate back to the parent side. Each test first adds a child in the parent center and
 * reads the family code from the screen. The last test writes a second family to the cloud
 * database over HTTP and binds to it.
 */
package hong.writerpro.com.jinduoduo.start

import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 7 of the start: child mode, the child's sign-in and home, and the gate back to parent mode. */
class ChildModeTest : AppTest() {
    @Test
    fun childSignsInSeesHomeAndTheGateLeadsBack() {
        type("孩子昵称", "小红")
        type("孩子登录 PIN", "2468")
        click("添加孩子")
        // The child code is the part after the name in the "name · code" text, taken by splitting
        // on " · ".
        val childCode = see("小红 · KD-").let { texts().first { it.startsWith("小红 · KD-") }.split(" · ")[1] }
        val familyCode = texts().first { it.startsWith("家庭码：") }.removePrefix("家庭码：")
        type("家长访问 PIN", "1357")
        click("设置 PIN")
        see("家长访问保护：已开启")
        Thread.sleep(1000) // the PIN reaches the cloud by a 250 ms debounced save; rebinding below reloads the cloud copy

        click("切换到孩子端")
        see("手动输入孩子账号")
        // The expand control is found by its content description in the unmerged tree, where it is
        // a separate node.
        rule.onNodeWithContentDescription("展开家庭码", useUnmergedTree = true).performClick()
        type("家庭码（留空沿用当前绑定）", familyCode)
        click("更新家庭码")
        // After binding, the child shows in the selector with the same code.
        see("已绑定家庭码：$familyCode")
        see("小红 · $childCode")
        type("4 位 PIN", "1111")
        click("登录")
        see("孩子账号或 PIN 错误")
        type("4 位 PIN", "2468")
        click("登录")
        see("你好，小红")
        see("Lv.1")
        see("可用金币")

        click("家长端")
        type("PIN", "0000")
        click("确认")
        // The parent gate refuses 0000 and opens with the access PIN set earlier, 1357.
        see("PIN 不正确，请重试")
        type("PIN", "1357")
        click("确认")
        see("家长中心")
    }

    @Test
    fun childLoginUsesTheShownChildAndKeepsTheBoundFamily() {
        type("孩子昵称", "小红")
        type("孩子登录 PIN", "2468")
        click("添加孩子")
        see("小红 · KD-")
        val familyCode = texts().first { it.startsWith("家庭码：") }.removePrefix("家庭码：")

        click("切换到孩子端")
        see("手动输入孩子账号")
        rule.onNodeWithContentDescription("展开家庭码", useUnmergedTree = true).performClick()
        // The open child dropdown is a popup; its root view receives the touch below.
        val menu = rule.onNode(isPopup()).fetchSemanticsNode().root as ViewRootForTest
        // a tap beside the child menu, as on the family-code field, closes the menu; the field stays
        rule.runOnUiThread { menu.view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1f, -1f, 0)) }
        // A different family code is typed but never confirmed, so login must still use the bound
        // family, as the final assertion checks.
        type("家庭码（留空沿用当前绑定）", "OTHER1")
        click("手动输入孩子账号")
        type("孩子账号", "KD-NOPE")
        // Two nodes carry this text; index 1 switches back from manual entry, so login uses the
        // shown child rather than KD-NOPE.
        rule.onAllNodes(hasText("使用下拉选择"))[1].performClick() // the toggle under the fields
        type("4 位 PIN", "2468")
        click("登录")
        see("你好，小红")
        assertEquals(familyCode, ViewModelProvider(rule.activity)[AppRootViewModel::class.java].uiState.value.familyCode)
    }

    @Test
    fun childOfAnotherFamilyBindsItsCodeAndSignsIn() {
        type("孩子昵称", "阿杰")
        type("孩子登录 PIN", "8642")
        click("添加孩子")
        see("阿杰 · KD-")
        // The family as it stands, with 阿杰, goes to the cloud as another family; this one then
        // lets 阿杰 go.
        val ownCode = texts().first { it.startsWith("家庭码：") }.removePrefix("家庭码：")
        // Any code other than this family's own will do; the two choices guarantee a difference.
        val otherCode = if (ownCode == "ZZ-0000") "ZZ-0001" else "ZZ-0000"
        val repository = AppRootViewModel::class.java.getDeclaredField("familyRepository").apply { isAccessible = true }
            .get(ViewModelProvider(rule.activity)[AppRootViewModel::class.java]) as FamilyRepository
        // The database URL comes from the jinduoduo.cloudDatabaseUrl system property; the PUT
        // writes the whole current family state as JSON under /families/<code>.json.
        val cloud = URL(System.getProperty("jinduoduo.cloudDatabaseUrl") + "/families/$otherCode.json")
        (cloud.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write(Gson().toJson(repository.familyState.value).toByteArray()) }
            assertEquals(200, responseCode)
        }
        click("删除")
        click("确认删除")
        // With 阿杰 deleted here, the child can only come back through the other family's code.
        gone("阿杰 · KD-")

        click("切换到孩子端")
        type("家庭码", otherCode)
        click("绑定家庭码")
        see("阿杰 · KD-")
        type("4 位 PIN", "8642")
        click("登录")
        see("你好，阿杰")
    }
}
