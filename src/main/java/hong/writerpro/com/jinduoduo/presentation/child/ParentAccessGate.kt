/*
 * Shows a text button that runs an unlock callback, putting a 4-digit PIN dialog in front of it
 * only when the view model's state says protection is enabled. The view model supplies that flag
 * and a status message, and decides through verify whether a PIN is accepted. The dialog only
 * collects input and reports confirm or dismiss back to the button.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ParentAccessGateButton(
    label: String,
    modifier: Modifier = Modifier,
    onUnlocked: () -> Unit
) {
    val viewModel: ParentAccessGateViewModel = hiltViewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Saved with rememberSaveable, so an open dialog stays open across configuration changes.
    var showDialog by rememberSaveable { mutableStateOf(false) }

    TextButton(
        onClick = {
            if (uiState.enabled) {
                showDialog = true
            } else {
                // With protection off, the callback runs at once and no dialog is shown.
                onUnlocked()
            }
        },
        modifier = modifier
    ) {
        Text(label)
    }

    if (showDialog) {
        // The dialog is composed only while showDialog is true, so closing it drops its saved PIN
        // and reopening starts empty.
        ParentAccessDialog(
            statusMessage = uiState.message,
            onDismiss = {
                showDialog = false
                viewModel.clearMessage()
            },
            onConfirm = { pin ->
                if (viewModel.verify(pin)) {
                    // The dialog closes before onUnlocked runs. If verify returns false, the
                    // dialog stays open with the typed PIN kept.
                    showDialog = false
                    onUnlocked()
                }
            }
        )
    }
}

@Composable
private fun ParentAccessDialog(
    statusMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Holds only the dialog's own input. The confirm button stays disabled until this holds
    // exactly four characters.
    var pinInput by rememberSaveable { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(pinInput) },
                enabled = pinInput.length == 4
            ) {
                Text("确认")
            }
        },
        dismissButton = {
            TextButton(onDismiss) {
                Text("取消")
            }
        },
        title = { Text("家长访问保护") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("当前已开启家长访问保护，请输入 4 位 PIN。")
                // The input keeps only digits, capped at four, so pasting "12a345" gives "1234".
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { input ->
                        pinInput = input.filter { it.isDigit() }.take(4)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                // A null or blank status message adds no text line.
                if (!statusMessage.isNullOrBlank()) {
                    Text(statusMessage)
                }
            }
        }
    )
}
