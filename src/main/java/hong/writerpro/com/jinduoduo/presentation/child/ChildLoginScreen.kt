/*
 * Renders the child sign-in form and turns its local, saveable input state into calls to the three
 * callbacks. The child account comes either from a typed code or from a dropdown choice, and the
 * typed code wins when both exist. Login is enabled only once a code and a four-digit PIN are
 * present. With an empty children list the card offers family-code binding plus the PIN field.
 * Once children arrive, a LaunchedEffect picks a default child and hides the family-code field,
 * which the arrow icon can reopen together with the child dropdown.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.AppGradientScaffold
import hong.writerpro.com.jinduoduo.presentation.root.ChildLoginCandidateUiState

@Composable
fun ChildLoginScreen(
    familyCode: String,
    children: List<ChildLoginCandidateUiState>,
    latestMessage: String?,
    onBindFamily: (String) -> Unit,
    onSubmit: (String, String, String) -> Unit,
    onReturnToParentMode: () -> Unit,
) {
    // Keyed on familyCode, so a new familyCode argument discards whatever was typed and reseeds
    // the field. The other states below have no key and persist across recompositions and
    // configuration changes.
    var familyCodeInput by rememberSaveable(familyCode) { mutableStateOf(familyCode) }
    // Starts as null. The LaunchedEffect below fills it with the first child once a list is
    // available.
    var selectedChildId by rememberSaveable { mutableStateOf<String?>(null) }
    var manualCodeInput by rememberSaveable { mutableStateOf("") }
    var pinInput by rememberSaveable { mutableStateOf("") }
    var showManualCodeEntry by rememberSaveable { mutableStateOf(false) }
    // Only the first composition reads children.isEmpty() here. Later changes to the list reach
    // this flag through the LaunchedEffect, not through this initializer.
    var showFamilyCodeEntry by rememberSaveable { mutableStateOf(children.isEmpty()) }
    var showChildMenu by rememberSaveable { mutableStateOf(false) }
    // Null when nothing is selected yet or when the saved id no longer matches any child in the
    // current list.
    val selectedChild = children.firstOrNull { it.id == selectedChildId }
    // A non-blank manual entry takes precedence over the dropdown choice. For example, "  ab12 "
    // resolves to "AB12". When the manual text is blank, the selected child's code is used
    // instead, and the result is "" when no child is selected.
    val resolvedChildCode = manualCodeInput.trim().uppercase().ifBlank {
        selectedChild?.childCode.orEmpty()
    }
    // The PIN filter keeps only digits, so a length of 4 here means exactly four digits.
    val canSubmit = resolvedChildCode.isNotBlank() && pinInput.length == 4
    val canBindFamily = familyCodeInput.trim().isNotBlank()

    // Keyed on the list of ids, so the effect re-runs when children are added, removed or
    // reordered, but not when only a name changes. A selection that is still present is kept;
    // otherwise the first child is selected.
    LaunchedEffect(children.map { it.id }) {
        if (children.isNotEmpty() && children.none { it.id == selectedChildId }) {
            selectedChildId = children.first().id
        }
        if (children.isNotEmpty()) {
            showFamilyCodeEntry = false
        }
    }

    // The scaffold's padding parameter is ignored. Insets are handled by systemBarsPadding on the
    // column instead.
    AppGradientScaffold { _ ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .systemBarsPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "孩子登录", style = MaterialTheme.typography.headlineMedium)
                // Returning to parent mode is passed as onUnlocked, so it only runs when this gate
                // component invokes that callback.
                ParentAccessGateButton(
                    label = "家长端",
                    onUnlocked = onReturnToParentMode,
                )
            }

            Text(
                text = "输入孩子账号和 4 位 PIN 登录；若本机还没同步家庭数据，请先绑定家庭码。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            AppCard {
                Text(text = "孩子登录", style = MaterialTheme.typography.titleLarge)

                // No child-account field is shown in this branch. resolvedChildCode is therefore
                // blank, and login stays disabled, unless a manual code typed earlier is still
                // held in saved state.
                if (children.isEmpty()) {
                    Text(
                        text = "本机还没有同步家庭绑定信息，先输入家庭码完成绑定。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Input is uppercased on every keystroke, but it is not trimmed. The bind
                    // button below is enabled only when the trimmed text is non-blank.
                    OutlinedTextField(
                        value = familyCodeInput,
                        onValueChange = { familyCodeInput = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("家庭码") },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Passes the field text as typed, uppercased but not trimmed. Binding does
                        // not clear this input or change any other local state here; the screen
                        // reacts only when children or familyCode change.
                        OutlinedButton(
                            onClick = {
                                onBindFamily(familyCodeInput)
                            },
                            enabled = canBindFamily,
                        ) {
                            Text("绑定家庭码")
                        }
                    }
                } else {
                    // Only visible after the arrow icon on the read-only child field opens it,
                    // because the LaunchedEffect closes it whenever children exist.
                    if (showFamilyCodeEntry) {
                        OutlinedTextField(
                            value = familyCodeInput,
                            onValueChange = { familyCodeInput = it.uppercase() },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("家庭码（留空沿用当前绑定）") },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            OutlinedButton(
                                onClick = { onBindFamily(familyCodeInput) },
                                enabled = canBindFamily,
                            ) {
                                Text("更新家庭码")
                            }
                        }
                    }

                    if (showManualCodeEntry) {
                        OutlinedTextField(
                            value = manualCodeInput,
                            onValueChange = { manualCodeInput = it.uppercase() },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("孩子账号") },
                        )
                    } else {
                        // Read-only display of the selected child as "name · code", or empty when
                        // none is selected. The trailing icon toggles the family-code field and
                        // sets showChildMenu to the same value. Opening it therefore shows both
                        // the family-code field and the child dropdown, and the arrow is rotated
                        // 180 degrees while open.
                        OutlinedTextField(
                            value = selectedChild?.let { "${it.name} · ${it.childCode}" }.orEmpty(),
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth(),
                            readOnly = true,
                            trailingIcon = {
                                val angle = if (showFamilyCodeEntry) 180f else 0f
                                IconButton(onClick = {
                                    showFamilyCodeEntry = !showFamilyCodeEntry
                                    showChildMenu = showFamilyCodeEntry
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.KeyboardArrowDown,
                                        contentDescription = if (showFamilyCodeEntry) "收起家庭码" else "展开家庭码",
                                        modifier = Modifier.rotate(angle),
                                    )
                                }
                            },
                            label = { Text("孩子账号") },
                        )
                    }

                    // In manual mode this row offers a way back to the dropdown.
                    if (showManualCodeEntry) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Clearing manualCodeInput is what makes resolvedChildCode fall back
                            // to the selected child. If nothing was selected, the first child is
                            // chosen so the read-only field is not empty.
                            TextButton(
                                onClick = {
                                    showManualCodeEntry = false
                                    if (selectedChildId == null) {
                                        selectedChildId = children.firstOrNull()?.id
                                    }
                                    manualCodeInput = ""
                                },
                            ) {
                                Text("使用下拉选择")
                            }
                        }
                    } else {
                        // Only composed outside manual mode. Its visibility follows showChildMenu,
                        // which is set by the arrow icon and cleared by a dismiss or a pick.
                        DropdownMenu(
                            expanded = showChildMenu,
                            onDismissRequest = { showChildMenu = false },
                            properties = PopupProperties(focusable = true),
                        ) {
                            // Picking a child also clears any manual code and closes both the
                            // family-code field and the menu, leaving only the read-only field
                            // showing the choice.
                            children.forEach { child ->
                                DropdownMenuItem(
                                    text = { Text("${child.name} · ${child.childCode}") },
                                    onClick = {
                                        selectedChildId = child.id
                                        showManualCodeEntry = false
                                        manualCodeInput = ""
                                        showFamilyCodeEntry = false
                                        showChildMenu = false
                                    },
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Toggles between typed and dropdown entry. The label shows the mode a tap
                        // would switch to.
                        TextButton(
                            onClick = {
                                showManualCodeEntry = !showManualCodeEntry
                                if (showManualCodeEntry) {
                                    // Switching to manual entry closes the family-code field.
                                    showFamilyCodeEntry = false
                                } else {
                                    // Leaving manual mode must clear the typed code. Otherwise it
                                    // would keep overriding the dropdown selection in
                                    // resolvedChildCode.
                                    manualCodeInput = ""
                                }
                            },
                            modifier = Modifier.padding(0.dp),
                        ) {
                            Text(if (showManualCodeEntry) "使用下拉选择" else "手动输入孩子账号")
                        }
                    }
                }

                // Non-digits are dropped and input is capped at four characters, so pasting
                // "12a345" yields "1234".
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { pinInput = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.Password,
                    ),
                    visualTransformation = PasswordVisualTransformation(),
                    label = { Text("4 位 PIN") },
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Sends the family-code text as it currently stands, the resolved child code
                    // and the PIN. The family-code text may be blank or unconfirmed if it was
                    // never bound.
                    OutlinedButton(
                    onClick = { onSubmit(familyCodeInput, resolvedChildCode, pinInput) },
                    enabled = canSubmit,
                ) {
                    Text("登录")
                }
                }

                // Falls back to a default prompt when latestMessage is null or blank.
                Text(
                    text = latestMessage.orEmpty().ifBlank { "请输入孩子账号与 PIN" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
