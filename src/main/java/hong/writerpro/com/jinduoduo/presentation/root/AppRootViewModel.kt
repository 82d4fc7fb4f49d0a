/*
 * Joins the session store and family repository into one UI state and keeps the parent's server
 * session in step with local family data. Init starts three coroutines: one makes sure a family
 * code exists, one rebuilds AppUiState whenever the session, family state or latest message
 * changes, and one refreshes the parent session when the token or shareable family code changes.
 * Role switches, family binding, child sign-in and sign-outs are launched without returning
 * results. Their effects reach the UI only through the combined flows that feed uiState.
 */
package hong.writerpro.com.jinduoduo.presentation.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@HiltViewModel
class AppRootViewModel @Inject constructor(
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository,
    private val familyRepository: FamilyRepository
) : ViewModel() {
    /**
     * Holds the last token/family-code pair sent to refreshSession, so repeated emissions of the
     * same pair don't refresh again. It is cleared on parent sign-out so that a later sign-in
     * refreshes once more.
     */
    private var lastFamilyBindingSyncKey: String? = null

    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            sessionStore.ensureFamilyCode()
        }

        viewModelScope.launch {
            // combine emits only after all three flows have produced a value, so uiState keeps the
            // default AppUiState until then.
            combine(
                sessionStore.session,
                familyRepository.familyState,
                familyRepository.latestMessage
            ) { session, familyState, latestMessage ->
                AppUiState(
                    currentRole = session.currentRole,
                    parentAuthenticated = session.parentAuthenticated,
                    childAuthenticated = session.childAuthenticated,
                    parentEmail = session.parentEmail,
                    childCode = session.childCode,
                    familyCode = session.familyCode,
                    subscriptionPlan = session.subscriptionPlan,
                    childLoginCandidates = familyState.children
                        .filter { it.isActive && !it.childCode.isNullOrBlank() }
                        .sortedWith(compareBy<UserProfile> { it.childCode.orEmpty() }.thenBy { it.name })
                        .map {
                            // Candidates are the active children with a non-blank code, sorted by
                            // code and then by name. For example, codes "B2" and "A1" list A1
                            // first.
                            ChildLoginCandidateUiState(
                                id = it.id,
                                name = it.name,
                                childCode = it.childCode.orEmpty()
                            )
                        },
                    latestMessage = latestMessage
                )
            }.collect {
                _uiState.value = it
            }
        }

        viewModelScope.launch {
            combine(sessionStore.session, familyRepository.familyState) { session, familyState ->
                session to familyState
            }.collect { (session, familyState) ->
                val accessToken = session.parentAccessToken?.trim().orEmpty()
                // The family code is sent only when the local family has content. Otherwise the
                // refresh receives null instead of a code for an empty family.
                val familyCode = session.familyCode
                    .trim()
                    .uppercase()
                    .takeIf { it.isNotBlank() && hasLocalFamilyContent(familyState) }

                // With no parent session or no token nothing is refreshed. The key is reset only
                // when the parent is signed out, so a blank token while signed in leaves it
                // unchanged.
                if (!session.parentAuthenticated || accessToken.isBlank()) {
                    if (!session.parentAuthenticated) {
                        lastFamilyBindingSyncKey = null
                    }
                    return@collect
                }

                // For example, token "abc" with no local content gives "abc|". Once a child
                // appears and the code is "FAM1", the key becomes "abc|FAM1" and a new refresh
                // runs.
                val syncKey = "$accessToken|${familyCode.orEmpty()}"
                if (syncKey == lastFamilyBindingSyncKey) {
                    return@collect
                }
                // The key is stored before the call, so a failed refresh is not retried for the
                // same pair. Saving the returned session makes the session flow emit again, and if
                // the token and code are unchanged the key matches and the loop stops there.
                lastFamilyBindingSyncKey = syncKey

                runCatching {
                    authRepository.refreshSession(accessToken, session.parentEmail.orEmpty(), familyCode)
                }.onSuccess { nextSession ->
                    sessionStore.saveParentSession(nextSession)
                }
            }
        }
    }

    fun switchRoleToParent() {
        viewModelScope.launch {
            sessionStore.setCurrentRole(UserRole.PARENT)
        }
    }

    fun switchRoleToChild() {
        viewModelScope.launch {
            sessionStore.setCurrentRole(UserRole.CHILD)
        }
    }

    fun toggleRole() {
        viewModelScope.launch {
            // The current role is read from uiState, which only reflects the store after the
            // collector has run.
            val next = if (_uiState.value.currentRole == UserRole.PARENT) UserRole.CHILD else UserRole.PARENT
            sessionStore.setCurrentRole(next)
        }
    }

    fun bindFamilyCode(code: String) {
        // Codes are matched in upper case, and a bind failure is swallowed without feedback.
        val normalized = code.trim().uppercase()
        if (normalized.isBlank()) return
        viewModelScope.launch {
            runCatching { familyRepository.bindToExistingFamily(normalized) }
        }
    }

    fun signInChild(familyCode: String, childCode: String, pin: String) {
        val normalizedChildCode = childCode.trim().uppercase()
        val normalizedPin = pin.trim()
        if (normalizedChildCode.isBlank() || normalizedPin.isBlank()) return
        viewModelScope.launch {
            val normalizedFamilyCode = familyCode.trim().uppercase()
            val currentUiState = _uiState.value
            val availableChildCode = currentUiState.childLoginCandidates
                .any { it.childCode.equals(normalizedChildCode, ignoreCase = true) }

            val firstAttempt = runCatching {
                familyRepository.childLoginByCode(normalizedChildCode, normalizedPin)
            }
            // The first attempt uses whatever family is currently bound (also one bound by code
            // on this screen), so the session keeps that family's code whatever was typed.
            if (firstAttempt.isSuccess) {
                val matchedChildCode = firstAttempt.getOrNull().orEmpty()
                sessionStore.saveChildSession(
                    familyCode = familyRepository.boundFamilyCode ?: currentUiState.familyCode,
                    childCode = matchedChildCode.ifBlank { normalizedChildCode }
                )
                return@launch
            }

            // A rebind happens when the typed family code differs from the current one or the
            // child code is not among the local candidates. For example, typing the current family
            // and a listed child skips the rebind, and the second attempt repeats the same login
            // against the same family.
            val shouldAttemptFamilyRebind =
                normalizedFamilyCode.isNotBlank() &&
                    (normalizedFamilyCode != currentUiState.familyCode || !availableChildCode)

            // Switch to the entered family first when the child is not known locally; stop if that fails.
            if (shouldAttemptFamilyRebind) {
                val bindResult = runCatching { familyRepository.bindToExistingFamily(normalizedFamilyCode) }
                if (bindResult.isFailure) {
                    return@launch
                }
            }

            val secondAttempt = runCatching {
                familyRepository.childLoginByCode(normalizedChildCode, normalizedPin)
            }
            // Here the session stores the typed family code, or the current UI family code when
            // none was typed.
            secondAttempt.onSuccess { matchedChildCode ->
                sessionStore.saveChildSession(
                    familyCode = normalizedFamilyCode.ifBlank { _uiState.value.familyCode },
                    childCode = matchedChildCode.ifBlank { normalizedChildCode }
                )
            }
        }
    }

    fun signOutParent() {
        viewModelScope.launch {
            sessionStore.clearParentSession()
        }
    }

    fun signOutChild() {
        viewModelScope.launch {
            sessionStore.clearChildSession()
        }
    }

    /**
     * An active child with a name or code counts as content, and so does any task, transaction or
     * reward request.
     */
    private fun hasLocalFamilyContent(familyState: FamilyCloudState): Boolean {
        return familyState.children.any {
            it.role == UserRole.CHILD && it.isActive && (it.name.isNotBlank() || !it.childCode.isNullOrBlank())
        } ||
            familyState.activeTasks.isNotEmpty() ||
            familyState.transactions.isNotEmpty() ||
            familyState.rewardRequests.isNotEmpty()
    }
}
