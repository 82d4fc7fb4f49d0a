/*
 * Marks the application class so Hilt generates its base class and dependency container.
 */
package hong.writerpro.com.jinduoduo

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class JinDuoDuoApplication : Hilt_JinDuoDuoApplication()
