package hong.writerpro.com.jinduoduo.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level so the app holds one DataStore for this file name; a second instance
 * on the same file fails.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "jinduoduo_session")
