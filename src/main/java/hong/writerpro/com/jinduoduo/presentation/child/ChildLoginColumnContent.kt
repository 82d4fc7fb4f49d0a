/*
 * Renders a stateless child-login form whose values and enabled flags all come from the caller,
 * and every edit goes back out through callbacks. The steps are binding a family code, picking a
 * child chip or typing a manual code, and entering a four-digit PIN. When the child list is empty,
 * the family-code and manual-code fields are forced visible because there is nothing to pick from.
 * Submit passes the current family-code input, the caller-resolved child code and the PIN.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.presentation.root.ChildLoginCandidateUiState

/**
 * Holds no state of its own, so the caller must feed each on-change value back into the matching
 * input parameter, or typed text will not appear.
 */
@Composable
private fun ChildLoginColumnContent(
    familyCode: String,
    children: List<ChildLoginCandidateUiState>,
    selectedChildId: String?,
    latestMessage: String?,
    canBindFamily: Boolean,
    canSubmit: Boolean,
    resolvedChildCode: String,
    showFamilyCodeEntry: Boolean,
    showManualCodeEntry: Boolean,
    familyCodeInput: String,
    manualCodeInput: String,
    pinInput: String,
    onFamilyCodeInputChange: (String) -> Unit,
    onManualCodeInputChange: (String) -> Unit,
    onPinInputChange: (String) -> Unit,
    onSelectedChildIdChange: (String) -> Unit,
    onShowManualCodeEntryChange: (Boolean) -> Unit,
    onBindFamily: (String) -> Unit,
    onSubmit: (String, String, String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no children this field shows even when showFamilyCodeEntry is false, so binding is
        // always reachable on an empty list.
        if (showFamilyCodeEntry || children.isEmpty()) {
            // Input is uppercased before it reaches the caller, so typing "ab12" stores "AB12".
            OutlinedTextField(
                value = familyCodeInput,
                onValueChange = { onFamilyCodeInputChange(it.uppercase()) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("家庭码") },
                singleLine = true,
            )
            // Binds with the current input, not the familyCode parameter, then clears any manual
            // code. It is enabled only when the caller's canBindFamily is true.
            Button(
                onClick = {
                    onBindFamily(familyCodeInput)
                    onManualCodeInputChange("")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canBindFamily,
            ) {
                Text("绑定设备")
            }
            // Shows the familyCode parameter rather than the input, with a dash when it is blank.
            Text(
                text = "当前家庭码：${familyCode.ifBlank { "-" }}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        if (children.isNotEmpty()) {
            Text(
                text = "选择孩子账号",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Picking a chip also hides and clears manual entry, so a manual code typed
                // earlier does not stay in the caller's state next to the chosen child.
                children.forEach { child ->
                    FilterChip(
                        selected = child.id == selectedChildId,
                        onClick = {
                            onSelectedChildIdChange(child.id)
                            onShowManualCodeEntryChange(false)
                            onManualCodeInputChange("")
                        },
                        label = { ChildLoginChipLabel(child = child) },
                    )
                }
            }
            // Both lines read showManualCodeEntry from this composition, before the caller applies
            // the flip. A true value therefore means the field is about to close.
            Button(
                onClick = {
                    onShowManualCodeEntryChange(!showManualCodeEntry)
                    // Clear the manual code when the entry is being hidden
                    if (showManualCodeEntry) {
                        onManualCodeInputChange("")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label takes the current flag, so it reflects whether the field is open right
                // now.
                ChildLoginManualToggleLabel(showManualCodeEntry = showManualCodeEntry)
            }
        }

        // The field shows when the toggle is on or when there are no children to choose from.
        if (showManualCodeEntry || children.isEmpty()) {
            OutlinedTextField(
                value = manualCodeInput,
                onValueChange = { onManualCodeInputChange(it.uppercase()) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("四位上机代码") },
                singleLine = true,
            )
        }

        // The PIN is always visible, whichever child-code path is used.
        OutlinedTextField(
            value = pinInput,
            onValueChange = { raw ->
                // Keep only digits, at most four
                onPinInputChange(raw.filter(Char::isDigit).take(4))
            },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
            ),
            label = { Text("四位密码") },
            singleLine = true,
        )
        // The caller supplies resolvedChildCode and canSubmit, so this button does not choose
        // between chip and manual codes itself.
        Button(
            onClick = { onSubmit(familyCodeInput, resolvedChildCode, pinInput) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            Text("登录儿童端")
        }
        // Skips both null and whitespace-only messages, and the check smart-casts latestMessage to
        // a non-null String for the Text below.
        if (!latestMessage.isNullOrBlank()) {
            Text(
                text = latestMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun ChildLoginChipLabel(child: ChildLoginCandidateUiState) {
    Text("${child.name} · ${child.childCode}")
}

@Composable
private fun ChildLoginManualToggleLabel(showManualCodeEntry: Boolean) {
    Text(if (showManualCodeEntry) "收起手动输入" else "手动输入上机代码")
}
