/*
 * Draws the parent sign-in and sign-up screen as a stateless Compose layout. Every value shown
 * comes from one AuthUiState, and every edit or tap goes straight out through a callback, so the
 * caller owns all state and the screen only changes when it receives a new state. AuthScreen works
 * out the verification-code button's title and enabled flag once, then passes them down to
 * AuthFormFields along with the state. The isSignUp flag decides the text, icons, colours and
 * which fields each helper shows. isLoading disables every action button and adds a spinner to the
 * submit button.
 */
package hong.writerpro.com.jinduoduo.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.AppGradientScaffold
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinGreen
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary

/**
 * Entry point for the whole form. onContinueWithoutSignIn defaults to null, and the skip button at
 * the bottom appears only when a non-null lambda is passed.
 */
@Composable
fun AuthScreen(
    uiState: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onVerificationCodeChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onRequestRegisterCode: () -> Unit,
    onToggleMode: () -> Unit,
    onContinueWithoutSignIn: (() -> Unit)? = null
) {
    // While a cooldown runs, the title carries the remaining seconds: a value of 42 gives "重新发送
    // (42s)". At zero or below, it falls back to the plain send label.
    val registerCodeButtonTitle = if (uiState.registerCodeCooldownRemaining > 0) {
        "重新发送 (${uiState.registerCodeCooldownRemaining}s)"
    } else {
        "发送验证码"
    }
    // All four conditions must hold: sign-up mode, no request in flight, no cooldown left, and an
    // email containing "@". A string such as "a@" passes the email check. A cooldown of 1 keeps
    // the button disabled whatever the email is.
    val isRegisterCodeEnabled = uiState.isSignUp && !uiState.isLoading && uiState.registerCodeCooldownRemaining <= 0 && uiState.email.contains("@")
    // Because verticalScroll comes before the padding modifiers, the system-bar insets, the
    // scaffold's innerPadding and the 20/24 dp margins all belong to the scrolled content. They
    // scroll with the form rather than staying fixed.
    AppGradientScaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .systemBarsPadding()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // An extra gap at the top, added on top of the column's 18 dp spacing between
            // children.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "金成长",
                style = MaterialTheme.typography.displaySmall,
                color = JinPrimary
            )
            Text(
                text = "专注儿童良好习惯培养",
                style = MaterialTheme.typography.titleMedium
            )

            // Header card whose icon, title, description and badge all follow isSignUp.
            AuthHeroCard(uiState)

            Text(
                text = if (uiState.isSignUp) "邮箱验证" else "账号登录",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            AppCard {
                // The fields receive the precomputed code-button title and enabled flag rather
                // than deriving them again, so the cooldown and email rules live only in
                // AuthScreen.
                AuthFormFields(
                    uiState = uiState,
                    onEmailChange = onEmailChange,
                    onPasswordChange = onPasswordChange,
                    onConfirmPasswordChange = onConfirmPasswordChange,
                    onVerificationCodeChange = onVerificationCodeChange,
                    onRequestRegisterCode = onRequestRegisterCode,
                    isRegisterCodeEnabled = isRegisterCodeEnabled,
                    registerCodeButtonTitle = registerCodeButtonTitle
                )
            }

            // A null or blank message draws nothing. A non-blank error and a non-blank notice can
            // both show at once, with the error placed above the notice.
            uiState.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                AuthMessageCard(
                    title = "操作失败",
                    message = message,
                    tint = Color(0xFFD45B5B)
                )
            }

            // The notice card uses the theme green, while the error card above uses a fixed tint
            // colour literal rather than a theme colour.
            uiState.noticeMessage?.takeIf { it.isNotBlank() }?.let { message ->
                AuthMessageCard(
                    title = "提示",
                    message = message,
                    tint = JinGreen
                )
            }

            // Submit is disabled only by isLoading. Field contents are not checked here, so empty
            // or mismatched input reaches onSubmit as it is.
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading,
                contentPadding = PaddingValues(vertical = 16.dp)
            ) {
                // The label switches its text by mode and puts a spinner in front while loading.
                AuthSubmitLabel(uiState = uiState)
            }

            // The mode toggle is also disabled while loading, so the mode cannot be switched from
            // this button during a request.
            OutlinedButton(
                onClick = onToggleMode,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading,
                contentPadding = PaddingValues(vertical = 16.dp)
            ) {
                AuthSwitchLabel(uiState = uiState)
            }

            // The null check smart-casts the nullable lambda, so it can be passed directly as
            // onClick below.
            if (onContinueWithoutSignIn != null) {
                TextButton(
                    onClick = onContinueWithoutSignIn,
                    enabled = !uiState.isLoading,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("暂不登录")
                }
            }
        }
    }
}

@Composable
private fun AuthHeroCard(uiState: AuthUiState) {
    AppCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A 54 dp rounded tile behind the icon, filled with the primary colour at 14% alpha.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(JinPrimary.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (uiState.isSignUp) Icons.Filled.Person else Icons.Filled.Lock,
                    contentDescription = null,
                    tint = JinPrimary
                )
            }
            // weight(1f) gives the text column all the width left after the icon tile and the
            // badge, which keeps the badge at the row's right end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    if (uiState.isSignUp) "家长注册" else "家长登录",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (uiState.isSignUp) "先验证邮箱，再完成注册并启用家庭同步。" else "使用家长账号进入审核、发布、洞察和家庭中心。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The badge background is gold in sign-up mode and green in login mode at 14% alpha.
            // It matches the text colour that AuthHeroBadge picks for the same mode.
            Surface(
                shape = CircleShape,
                color = (if (uiState.isSignUp) JinGold else JinGreen).copy(alpha = 0.14f)
            ) {
                AuthHeroBadge(uiState = uiState)
            }
        }
    }
}

/**
 * Adds only vertical space, with no drawn line.
 */
@Composable
private fun FormDivider() {
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Shared by the error and notice cards. The tint colours the title at full strength and the
 * background at 10% alpha, while the message text keeps the neutral onSurfaceVariant colour.
 */
@Composable
private fun AuthMessageCard(
    title: String,
    message: String,
    tint: Color
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = tint.copy(alpha = 0.10f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = tint,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Emits its fields with no wrapper, so they stack in whatever layout scope the caller provides.
 * Each field shows its value from the state and reports edits through its callback, without
 * keeping any text of its own.
 */
@Composable
private fun AuthFormFields(
    uiState: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onVerificationCodeChange: (String) -> Unit,
    onRequestRegisterCode: () -> Unit,
    isRegisterCodeEnabled: Boolean,
    registerCodeButtonTitle: String
) {
    // KeyboardType.Email only changes the soft keyboard. The text is not checked here.
    OutlinedTextField(
        value = uiState.email,
        onValueChange = onEmailChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("邮箱") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
    )
    // PasswordVisualTransformation masks only what is drawn; the value held in uiState and passed
    // to onPasswordChange stays plain text.
    OutlinedTextField(
        value = uiState.password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("密码") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    // Confirmation and the emailed code belong to registration only.
    if (uiState.isSignUp) {
        // confirmPassword is only shown and reported here; it is not compared with password in
        // this file.
        OutlinedTextField(
            value = uiState.confirmPassword,
            onValueChange = onConfirmPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("确认密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        FormDivider()
        // NumberPassword asks for a numeric keypad. No visual transformation is set, unlike the
        // password fields, so the code stays readable. The six-digit length appears only in the
        // label and is not enforced.
        OutlinedTextField(
            value = uiState.verificationCode,
            onValueChange = onVerificationCodeChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("6 位验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // Arrangement.End pushes the send button to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            OutlinedButton(
                onClick = onRequestRegisterCode,
                enabled = isRegisterCodeEnabled
            ) {
                // Shows the countdown title computed in AuthScreen, so the text updates only when
                // a new state with a new cooldown value arrives.
                Text(registerCodeButtonTitle)
            }
        }
    }
}

/**
 * Emitted inside the Button's row content, so the spinner and spacer sit to the left of the text
 * on one line.
 */
@Composable
private fun AuthSubmitLabel(uiState: AuthUiState) {
    if (uiState.isLoading) {
        // onPrimary keeps the spinner in contrast with the filled button's background.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
    }
    // The text stays visible while loading, so the label only grows by the spinner and its 10 dp
    // gap.
    Text(if (uiState.isSignUp) "注册并登录" else "登录")
}

@Composable
private fun AuthSwitchLabel(uiState: AuthUiState) {
    // Names the other mode, because tapping this button calls onToggleMode.
    Text(if (uiState.isSignUp) "已有账号，去登录" else "没有账号，去注册")
}

@Composable
private fun AuthHeroBadge(uiState: AuthUiState) {
    // The badge word and colour follow the same gold/green split as its Surface background in
    // AuthHeroCard.
    Text(
        text = if (uiState.isSignUp) "新账号" else "家长",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = if (uiState.isSignUp) JinGold else JinGreen,
        fontWeight = FontWeight.Bold
    )
}
