/*
 * Hosts the whole Compose UI in one Hilt-injected activity.
 */
package hong.writerpro.com.jinduoduo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on before setContent, so the Compose content is laid out behind
        // the system bars from its first frame.
        enableEdgeToEdge()
        setContent {
            JinDuoDuoApp()
        }
    }
}
