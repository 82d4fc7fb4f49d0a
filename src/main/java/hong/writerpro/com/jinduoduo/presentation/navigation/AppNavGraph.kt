/*
 * Chooses the top-level screen from the current role and sign-in flags in AppUiState, and passes
 * the caller's callbacks on to the auth, parent and child screens. A flag saved locally decides
 * whether the parent role shows the sign-in screen or the parent shell. The shell raises that flag
 * when it needs sign-in. Role switches, continuing without sign-in and the effect below lower it.
 */
package hong.writerpro.com.jinduoduo.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import hong.writerpro.com.jinduoduo.presentation.auth.AuthScreen
import hong.writerpro.com.jinduoduo.presentation.auth.AuthUiState
import hong.writerpro.com.jinduoduo.presentation.child.ChildLoginScreen
import hong.writerpro.com.jinduoduo.presentation.child.ChildShell
import hong.writerpro.com.jinduoduo.presentation.parent.ParentShell
import hong.writerpro.com.jinduoduo.presentation.root.AppUiState

/**
 * Apart from showParentAuth, every branch is read from appUiState, so role and sign-in changes
 * show up only after the caller updates that state.
 */
@Composable
fun AppNavGraph(
    appUiState: AppUiState,
    authUiState: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onVerificationCodeChange: (String) -> Unit,
    onParentSubmit: () -> Unit,
    onRequestRegisterCode: () -> Unit,
    onToggleAuthMode: () -> Unit,
    onReturnToParentMode: () -> Unit,
    onBindFamilyCode: (String) -> Unit,
    onChildSignIn: (String, String, String) -> Unit,
    onParentSignOut: () -> Unit,
    onToggleRole: () -> Unit,
) {
    // rememberSaveable keeps the flag across configuration changes, so a parent partway through
    // sign-in comes back to the auth screen rather than the shell.
    var showParentAuth by rememberSaveable { mutableStateOf(false) }

    // Hide the parent sign-in screen once the role changes away from parent or the parent is signed in.
    LaunchedEffect(appUiState.currentRole, appUiState.parentAuthenticated) {
        if (appUiState.currentRole != UserRole.PARENT || appUiState.parentAuthenticated) {
            showParentAuth = false
        }
    }

    when (appUiState.currentRole) {
        UserRole.PARENT -> {
            // Checking parentAuthenticated here as well shows the shell in the same frame that
            // sign-in succeeds, before the effect clears the flag after composition.
            if (showParentAuth && !appUiState.parentAuthenticated) {
                AuthScreen(
                    uiState = authUiState,
                    onEmailChange = onEmailChange,
                    onPasswordChange = onPasswordChange,
                    onConfirmPasswordChange = onConfirmPasswordChange,
                    onVerificationCodeChange = onVerificationCodeChange,
                    onSubmit = onParentSubmit,
                    onRequestRegisterCode = onRequestRegisterCode,
                    onToggleMode = onToggleAuthMode,
                    onContinueWithoutSignIn = { showParentAuth = false },
                )
            } else {
                // A parent who is not signed in still reaches the shell while the flag is false,
                // and onRequireParentAuth sets it to switch to AuthScreen.
                ParentShell(
                    appUiState = appUiState,
                    onSwitchRole = {
                        showParentAuth = false
                        onToggleRole()
                    },
                    onSignOutParent = onParentSignOut,
                    onRequireParentAuth = { showParentAuth = true },
                )
            }
        }

        UserRole.CHILD -> {
            // Every switch out of child mode clears the flag first, so re-entering the parent role
            // opens the shell, not a stale sign-in screen.
            if (appUiState.childAuthenticated) {
                ChildShell(
                    onSwitchRole = {
                        showParentAuth = false
                        onToggleRole()
                    },
                )
            } else {
                ChildLoginScreen(
                    familyCode = appUiState.familyCode,
                    children = appUiState.childLoginCandidates,
                    latestMessage = appUiState.latestMessage,
                    onBindFamily = onBindFamilyCode,
                    onSubmit = onChildSignIn,
                    onReturnToParentMode = {
                        showParentAuth = false
                        onReturnToParentMode()
                    },
                )
            }
        }
    }
}
