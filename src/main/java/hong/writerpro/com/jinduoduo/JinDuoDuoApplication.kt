package hong.writerpro.com.jinduoduo

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class JinDuoDuoApplication : Application()
