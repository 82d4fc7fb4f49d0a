package hong.writerpro.com.jinduoduo.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import hong.writerpro.com.jinduoduo.MainActivity
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import hong.writerpro.com.jinduoduo.stubs.AuthStub
import hong.writerpro.com.jinduoduo.stubs.BillingStub
import hong.writerpro.com.jinduoduo.stubs.Stubs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Shared base of the UI tests: starts the stand-ins of stubs/ (before MainActivity launches, so
 * the app's settings point at them), launches MainActivity and acts on the screen by its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    init {
        Stubs.start()
    }

    /**
     * Tests share one JVM, where the session DataStore is a single instance: each test starts signed
     * out with a new family, after the previous test's repository has stopped following the session.
     */
    @get:Rule(order = 0)
    val freshSession = object : ExternalResource() {
        override fun before() = runBlocking<Unit> {
            previousRepository?.let { repository ->
                (repository.javaClass.getDeclaredField("syncScope").apply { isAccessible = true }.get(repository) as CoroutineScope).cancel()
            }
            val getter = Class.forName("hong.writerpro.com.jinduoduo.core.SessionStoreKt")
                .getDeclaredMethod("getSessionDataStore", Context::class.java).apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            (getter.invoke(null, ApplicationProvider.getApplicationContext<Context>()) as DataStore<Preferences>).edit { it.clear() }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val keepRepository = object : ExternalResource() {
        override fun before() {
            val viewModel = ViewModelProvider(rule.activity)[AppRootViewModel::class.java]
            previousRepository = AppRootViewModel::class.java.getDeclaredField("familyRepository").apply { isAccessible = true }.get(viewModel)
        }
    }

    private companion object {
        var previousRepository: Any? = null
    }

    /** Waits until a node shows [text] (a part of its text), then returns it. */
    fun see(text: String): SemanticsNodeInteraction = waitFor(hasText(text, substring = true), text)

    private fun waitFor(matcher: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        runCatching { rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("\"$what\" is not on the screen:\n" + texts().joinToString("\n")) }
        return rule.onAllNodes(matcher)[0]
    }

    fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Clicks the node whose text is exactly [text], once it is enabled. */
    fun click(text: String) {
        waitFor(hasText(text) and isEnabled(), text).scrolled().performClick()
    }

    /** Types [value] into the text field labelled [label], replacing what it held. */
    fun type(label: String, value: String) {
        waitFor(hasSetTextAction() and hasText(label), label).scrolled().performTextReplacement(value)
    }

    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /** Every text on the screen (dialogs and sheets included), in tree order. */
    fun texts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.withDescendants() }
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        .filter { it.isNotBlank() }

    private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

    /** Registers a parent account through the parent center, with the code the auth stand-in sent. */
    fun signUp(email: String, password: String = "secret1") {
        click("登录 / 注册")
        click("没有账号，去注册")
        type("邮箱", email)
        click("发送验证码")
        rule.waitUntil(10_000) { AuthStub.codes.containsKey(email) }
        type("密码", password)
        type("确认密码", password)
        type("6 位验证码", AuthStub.codes.getValue(email))
        click("注册并登录")
        see("已登录：$email")
        Thread.sleep(1000) // the app's silent session refresh after sign-in saves the session again: let it land first
    }

    /** Pays the monthly plan in the parent center; only test code may turn the billing stand-in's order paid. */
    fun payMonthly() {
        click("去支付")
        val orderId = see("订单 JD").let { texts().first { it.startsWith("订单 ") }.split(" ")[1] }
        // A manual refresh ends the app's own status checks, so none can confirm the order before
        // the refresh below does; the button comes back once this one has answered "unpaid".
        click("刷新状态")
        waitFor(hasText("刷新状态") and isEnabled(), "刷新状态")
        BillingStub.orders.computeIfPresent(orderId) { _, order -> order.copy(status = "paid") }
        click("刷新状态")
        see("月度会员已开通。")
    }

    /** Draws the activity's window into [file] as a PNG. */
    fun shot(file: File) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = rule.runOnUiThread {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
