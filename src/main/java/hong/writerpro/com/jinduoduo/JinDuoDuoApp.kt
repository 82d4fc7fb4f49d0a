/*
 * Builds the app's root composable. It collects the UI state of the root and auth view models,
 * which Hilt supplies by default. It then hands both states to AppNavGraph inside the app theme,
 * together with method references on the two view models. Every screen event goes back to a view
 * model through these callbacks, so AppNavGraph receives only plain state and functions from here.
 */
package hong.writerpro.com.jinduoduo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.presentation.auth.AuthViewModel
import hong.writerpro.com.jinduoduo.presentation.navigation.AppNavGraph
import hong.writerpro.com.jinduoduo.presentation.root.AppRootViewModel
import hong.writerpro.com.jinduoduo.ui.theme.JinDuoDuoTheme

/**
 * The app's root: the theme around the navigation graph, fed by the root and auth view models.
 */
@Composable
fun JinDuoDuoApp(
    appRootViewModel: AppRootViewModel = hiltViewModel(),
    authViewModel: AuthViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle: updates pause while the app is in the background and
    // resume with the latest value.
    val appUiState by appRootViewModel.uiState.collectAsStateWithLifecycle()
    val authUiState by authViewModel.uiState.collectAsStateWithLifecycle()
    JinDuoDuoTheme {
        AppNavGraph(
            appUiState = appUiState,
            authUiState = authUiState,
            onEmailChange = authViewModel::updateEmail,
            onPasswordChange = authViewModel::updatePassword,
            onConfirmPasswordChange = authViewModel::updateConfirmPassword,
            onVerificationCodeChange = authViewModel::updateVerificationCode,
            onParentSubmit = authViewModel::submit,
            onRequestRegisterCode = authViewModel::requestRegisterCode,
            onToggleAuthMode = authViewModel::toggleMode,
            onReturnToParentMode = appRootViewModel::switchRoleToParent,
            onBindFamilyCode = appRootViewModel::bindFamilyCode,
            onChildSignIn = appRootViewModel::signInChild,
            onParentSignOut = appRootViewModel::signOutParent,
            onToggleRole = appRootViewModel::toggleRole,
        )
    }
}
