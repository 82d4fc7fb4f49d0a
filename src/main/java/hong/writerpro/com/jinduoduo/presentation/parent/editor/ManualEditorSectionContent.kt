package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

private class ManualEditorSectionContent(
    private val uiState: ParentTaskEditorUiState,
    private val onManualTitleChange: (String) -> Unit,
    private val onShowCategoryMenu: (Boolean) -> Unit,
    private val showCategoryMenu: Boolean,
    private val onManualCategoryChange: (TaskCategory) -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "计划信息",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The field is controlled: it shows uiState.manualTitle, so typed text appears only
            // after the caller writes it back through onManualTitleChange. A 999.dp radius exceeds
            // the field height and is clamped to half of it, giving fully rounded ends.
            OutlinedTextField(
                value = uiState.manualTitle,
                onValueChange = onManualTitleChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                placeholder = { Text("例如：周末大扫除") },
                singleLine = true,
                shape = RoundedCornerShape(999.dp),
                colors = editorPillTextFieldColors(),
            )
            // Spacing of 8.dp, tighter than the outer 14.dp, keeps the label grouped with its
            // picker.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "任务分类",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Pill-shaped container holding the category picker
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFFFFEFC),
                    border = BorderStroke(1.dp, Color(0xFFE8DACE)),
                ) {
                    // Menu visibility is read from showCategoryMenu and changed only through
                    // onShowCategoryMenu, so the caller owns whether the menu is open.
                    ManualCategoryOptions(
                        uiState = uiState,
                        onShowCategoryMenu = onShowCategoryMenu,
                        showCategoryMenu = showCategoryMenu,
                        onManualCategoryChange = onManualCategoryChange,
                    )
                }
            }
        }
    }
}
