/*
 * Keeps the app's parent and child login state in one preferences DataStore and exposes it as a
 * stream of snapshots. Each write runs inside one edit block that replaces several keys together,
 * and the session flow then emits a fresh AppSessionSnapshot. Parent and child fields are stored
 * side by side, so clearing one side leaves the other's values in place. A family code survives
 * sign-outs and gets a random value whenever a save would otherwise leave it blank.
 */
package hong.writerpro.com.jinduoduo.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import hong.writerpro.com.jinduoduo.data.auth.AuthSession
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import javax.inject.Inject
import java.security.SecureRandom
import javax.inject.Singleton
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate so every caller shares one DataStore for this file name.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "jinduoduo_session")

@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Each collector gets the currently stored values first and then a new snapshot after every
    // later edit.
    val session: Flow<AppSessionSnapshot> = context.sessionDataStore.data.map(::toSnapshot)

    // Returns the stored code if there is one; otherwise it creates a code, persists it and
    // returns that same value, so later snapshots show it.
    suspend fun ensureFamilyCode(): String {
        val current = session.first()
        if (current.familyCode.isNotBlank()) {
            return current.familyCode
        }

        val generatedCode = generateFamilyCode()
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.familyCode] = generatedCode
        }
        return generatedCode
    }

    suspend fun saveParentSession(session: AuthSession) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.parentAuthenticated] = true
            prefs[Keys.parentEmail] = session.email
            prefs[Keys.parentAccessToken] = session.accessToken
            prefs[Keys.currentRole] = "PARENT"
            prefs[Keys.subscriptionPlan] = session.subscriptionPlan.name
            // A non-blank code from the session replaces the stored one; a blank one keeps any
            // stored code and generates a new code only when none exists.
            if (session.familyCode.isNotBlank()) {
                prefs[Keys.familyCode] = session.familyCode
            } else if (prefs[Keys.familyCode].isNullOrBlank()) {
                prefs[Keys.familyCode] = generateFamilyCode()
            }
        }
    }

    // Signing out keeps the family code and the child fields, and resets the role to parent and
    // the plan to free.
    suspend fun clearParentSession() {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.parentAuthenticated] = false
            prefs.remove(Keys.parentEmail)
            prefs.remove(Keys.parentAccessToken)
            prefs[Keys.currentRole] = "PARENT"
            prefs[Keys.subscriptionPlan] = "FREE"
        }
    }

    suspend fun setCurrentRole(role: UserRole) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.currentRole] = role.name
        }
    }

    suspend fun saveChildSession(familyCode: String, childCode: String) {
        // Trimming and uppercasing turns an entry such as " ab-1234 " into the stored "AB-1234"
        // form.
        val normalizedFamilyCode = familyCode.trim().uppercase()
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.currentRole] = "CHILD"
            prefs[Keys.childAuthenticated] = true
            prefs[Keys.childCode] = childCode.trim().uppercase()
            if (normalizedFamilyCode.isNotBlank()) {
                prefs[Keys.familyCode] = normalizedFamilyCode
            } else if (prefs[Keys.familyCode].isNullOrBlank()) {
                prefs[Keys.familyCode] = generateFamilyCode()
            }
        }
    }

    // Leaves the current role and the family code as they were.
    suspend fun clearChildSession() {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.childAuthenticated] = false
            prefs.remove(Keys.childCode)
        }
    }

    suspend fun updateSubscriptionPlan(plan: SubscriptionPlan) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.subscriptionPlan] = plan.name
        }
    }

    // Missing keys become false for both flags and an empty family code, which is the blank value
    // ensureFamilyCode checks for; role and plan strings, null included, are passed straight to
    // fromName.
    private fun toSnapshot(prefs: Preferences): AppSessionSnapshot {
        return AppSessionSnapshot(
            parentAuthenticated = prefs[Keys.parentAuthenticated] ?: false,
            parentEmail = prefs[Keys.parentEmail],
            parentAccessToken = prefs[Keys.parentAccessToken],
            familyCode = prefs[Keys.familyCode].orEmpty(),
            currentRole = UserRole.fromName(prefs[Keys.currentRole]),
            childAuthenticated = prefs[Keys.childAuthenticated] ?: false,
            childCode = prefs[Keys.childCode],
            subscriptionPlan = SubscriptionPlan.fromName(prefs[Keys.subscriptionPlan])
        )
    }

    // Format: two letters, a dash, four digits (e.g. "AB-1234").
    private fun generateFamilyCode(): String {
        val alphabet = ('A'..'Z')
        val random = SecureRandom().asKotlinRandom()
        val prefix = buildString {
            repeat(2) { append(alphabet.random(random)) }
        }
        val numericPart = buildString {
            // The upper bound of nextInt is exclusive, so each digit is 0 to 9 and leading zeros
            // stay, as in "QZ-0071"; 26*26*10^4 gives 6,760,000 possible codes.
            repeat(4) { append(random.nextInt(0, 10)) }
        }
        return "$prefix-$numericPart"
    }

    // These strings are the stored key names, so renaming one leaves values saved under the old
    // name unread.
    private object Keys {
        val parentAuthenticated = booleanPreferencesKey("parent_authenticated")
        val parentEmail = stringPreferencesKey("parent_email")
        val parentAccessToken = stringPreferencesKey("parent_access_token")
        val familyCode = stringPreferencesKey("family_code")
        val currentRole = stringPreferencesKey("current_role")
        val childAuthenticated = booleanPreferencesKey("child_authenticated")
        val childCode = stringPreferencesKey("child_code")
        val subscriptionPlan = stringPreferencesKey("subscription_plan")
    }
}
