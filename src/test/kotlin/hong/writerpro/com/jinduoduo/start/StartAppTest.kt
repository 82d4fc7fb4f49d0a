package hong.writerpro.com.jinduoduo.start

import java.io.File
import org.junit.Test

/**
 * Job 1 and the start command (./start): the app opens to the parent home. Saves the screen to
 * the file named by -Dshot (default target/start.png) and prints the texts on it.
 */
class StartAppTest : AppTest() {
    @Test
    fun opensToParentHome() {
        see("家长中心")
        see("未登录")
        see("免费版")
        val file = File(System.getProperty("shot") ?: "target/start.png")
        shot(file)
        println("Screen saved to ${file.absolutePath}\nTexts on the screen:\n" + texts().joinToString("\n"))
    }
}
