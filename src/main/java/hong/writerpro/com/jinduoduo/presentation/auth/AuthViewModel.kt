/*
 * Drives an email sign-in and sign-up screen through one immutable AuthUiState held in a
 * StateFlow, which the UI collects and changes only through this class's public methods. Field
 * edits clear any shown error or notice, while requestRegisterCode and submit first validate the
 * trimmed, lowercased input locally and then run the repository call in viewModelScope, setting
 * isLoading around it. A successful call saves the returned session in SessionStore, and only for
 * sign-in does the local family data decide whether the local family code is sent along. A
 * registration-code request starts a per-second countdown job that blocks repeat requests until it
 * reaches zero.
 */
package hong.writerpro.com.jinduoduo.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository
import hong.writerpro.com.jinduoduo.data.auth.AuthSession
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore,
    private val familyRepository: FamilyRepository
) : ViewModel() {

    /**
     * Each change goes through update with copy, so concurrent writers such as the countdown job
     * and the input handlers do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()
    /**
     * Holds the one live countdown; it is cancelled before a new one starts, after a successful
     * submit and in onCleared, so two loops never decrement the same counter.
     */
    private var registerCodeCooldownJob: Job? = null

    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, errorMessage = null, noticeMessage = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null, noticeMessage = null) }
    }

    fun updateConfirmPassword(value: String) {
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null, noticeMessage = null) }
    }

    /**
     * Keeps only digits and at most six of them; for example "12a34567" is stored as "123456".
     */
    fun updateVerificationCode(value: String) {
        _uiState.update {
            it.copy(
                verificationCode = value.filter(Char::isDigit).take(6),
                errorMessage = null,
                noticeMessage = null
            )
        }
    }

    /**
     * Switching mode empties every secret field so a password typed for one mode is never
     * submitted in the other; the email is kept.
     */
    fun toggleMode() {
        _uiState.update {
            it.copy(
                mode = if (it.mode == AuthMode.SIGN_IN) AuthMode.SIGN_UP else AuthMode.SIGN_IN,
                password = "",
                confirmPassword = "",
                verificationCode = "",
                errorMessage = null,
                noticeMessage = null
            )
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null, noticeMessage = null) }
    }

    /**
     * The email is normalised the same way as in submit, so the code is requested for the address
     * that is later registered.
     */
    fun requestRegisterCode() {
        val email = _uiState.value.email.trim().lowercase()
        if (!isValidEmail(email)) {
            _uiState.update { it.copy(errorMessage = "邮箱格式不正确", noticeMessage = null) }
            return
        }

        // While a countdown is running the request is refused locally and the message shows the
        // seconds left, such as 42.
        if (_uiState.value.registerCodeCooldownRemaining > 0) {
            _uiState.update {
                it.copy(
                    errorMessage = "请在 ${it.registerCodeCooldownRemaining} 秒后重试发送验证码",
                    noticeMessage = null
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, noticeMessage = null) }
            runCatching { authRepository.requestRegisterCode(email) }
                .onSuccess { successMessage ->
                    startRegisterCodeCooldown(180)
                    // The 180-second cooldown starts before the notice is shown, so the UI gets
                    // the notice and a non-zero remaining count from the same coroutine step.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            noticeMessage = successMessage
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "验证码发送失败，请稍后重试",
                            noticeMessage = null
                        )
                    }
                }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error message is
     * shown at a time; sign-in needs only the email and password checks.
     */
    fun submit() {
        val state = _uiState.value
        val email = state.email.trim().lowercase()
        val password = state.password.trim()
        val confirmPassword = state.confirmPassword.trim()
        val verificationCode = state.verificationCode.trim()

        if (!isValidEmail(email)) {
            _uiState.update { it.copy(errorMessage = "邮箱格式不正确", noticeMessage = null) }
            return
        }

        // The length is measured after trimming, so " abc12 " counts as 5 characters and is
        // rejected.
        if (password.length < 6) {
            _uiState.update { it.copy(errorMessage = "密码至少需要 6 位", noticeMessage = null) }
            return
        }

        if (state.mode == AuthMode.SIGN_UP) {
            if (password != confirmPassword) {
                _uiState.update { it.copy(errorMessage = "两次输入的密码不一致", noticeMessage = null) }
                return
            }

            // A blank code gets its own prompt before the format check, which otherwise would
            // report an empty field as a malformed code.
            if (verificationCode.isBlank()) {
                _uiState.update { it.copy(errorMessage = "请输入 6 位验证码", noticeMessage = null) }
                return
            }

            if (!isValidVerificationCode(verificationCode)) {
                _uiState.update { it.copy(errorMessage = "验证码格式不正确，请输入 6 位数字", noticeMessage = null) }
                return
            }
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, noticeMessage = null) }
            runCatching {
                // The family code is ensured for both modes; registration always sends it, while
                // sign-in sends it only when hasLocalFamilyContent finds something to merge.
                val localFamilyCode = sessionStore.ensureFamilyCode()
                if (state.mode == AuthMode.SIGN_UP) {
                    authRepository.register(
                        email = email,
                        password = password,
                        verificationCode = verificationCode,
                        familyCode = localFamilyCode
                    )
                } else {
                    // Only hand over the local family code when there is local data worth merging
                    authRepository.signIn(
                        email = email,
                        password = password,
                        familyCode = if (hasLocalFamilyContent()) localFamilyCode else null
                    )
                }
            }
                .onSuccess { session ->
                    sessionStore.saveParentSession(session)
                    // A signed-in user no longer needs the registration cooldown, so the job is
                    // stopped and the remaining count is reset to 0 in the same update.
                    registerCodeCooldownJob?.cancel()
                    _uiState.update {
                        it.copy(
                            password = "",
                            confirmPassword = "",
                            verificationCode = "",
                            registerCodeCooldownRemaining = 0,
                            isLoading = false,
                            errorMessage = null,
                            noticeMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // The exception message is preferred; only when it is null does the text
                        // fall back to a generic failure message for the current mode.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: if (state.mode == AuthMode.SIGN_UP) "注册失败，请稍后重试" else "登录失败，请稍后重试",
                            noticeMessage = null
                        )
                    }
                }
        }
    }

    /**
     * Saves a fixed monthly-plan session built from the local family code without calling
     * AuthRepository and without running any input validation.
     */
    fun signInDebugParent() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, noticeMessage = null) }
            val localFamilyCode = sessionStore.ensureFamilyCode()
            sessionStore.saveParentSession(
                AuthSession(
                    email = "debug@parent.example",
                    accessToken = "debug-parent-token",
                    subscriptionPlan = SubscriptionPlan.MONTHLY,
                    familyCode = localFamilyCode
                )
            )
            _uiState.update {
                it.copy(
                    password = "",
                    confirmPassword = "",
                    verificationCode = "",
                    isLoading = false,
                    errorMessage = null,
                    noticeMessage = null
                )
            }
        }
    }

    /**
     * Stops the countdown loop when the ViewModel is destroyed.
     */
    override fun onCleared() {
        registerCodeCooldownJob?.cancel()
        super.onCleared()
    }

    /**
     * Sets the counter, then decrements it once per second until it reaches 0; starting at 180
     * this ends after 180 ticks. A zero or negative value only stores 0 and starts no loop.
     */
    private fun startRegisterCodeCooldown(seconds: Int) {
        registerCodeCooldownJob?.cancel()
        _uiState.update { it.copy(registerCodeCooldownRemaining = seconds.coerceAtLeast(0)) }
        if (seconds <= 0) return

        registerCodeCooldownJob = viewModelScope.launch {
            // The condition reads the shared state on each pass, so a reset to 0 elsewhere also
            // ends the loop after its current delay.
            while (_uiState.value.registerCodeCooldownRemaining > 0) {
                delay(1_000)
                _uiState.update {
                    it.copy(
                        registerCodeCooldownRemaining = (it.registerCodeCooldownRemaining - 1).coerceAtLeast(0)
                    )
                }
            }
        }
    }

    private fun isValidEmail(value: String): Boolean {
        return "@" in value && "." in value
    }

    /**
     * Matches exactly six digits, the same limit updateVerificationCode applies while typing.
     */
    private fun isValidVerificationCode(value: String): Boolean {
        return value.length == 6 && value.all(Char::isDigit)
    }

    /**
     * Counts as content any active child with a name or child code, or any non-empty list of
     * tasks, transactions or reward requests; an empty family therefore signs in without a family
     * code.
     */
    private fun hasLocalFamilyContent(): Boolean {
        val familyState = familyRepository.familyState.value
        return familyState.children.any { child ->
            child.role == UserRole.CHILD &&
                child.isActive &&
                (child.name.isNotBlank() || !child.childCode.isNullOrBlank())
        } ||
            familyState.activeTasks.isNotEmpty() ||
            familyState.transactions.isNotEmpty() ||
            familyState.rewardRequests.isNotEmpty()
    }
}
