/*
 * Builds the manual-entry part of the parent's task editor in Compose, in two blocks: one for the
 * title and category, and one for four numeric plan parameters. Every field is controlled, so it
 * shows a value read from ParentTaskEditorUiState and passes each edit as a raw string or
 * TaskCategory to a caller-supplied callback. Nothing here parses, validates or stores input. Text
 * only changes after the caller updates uiState and recomposes.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

/**
 * Keeps no state of its own. The menu's open flag, the current values and every callback arrive
 * through the constructor, so whoever builds the instance owns the category menu's visibility.
 */
internal class ManualEditorSectionContent(
    private val uiState: ParentTaskEditorUiState,
    private val onManualTitleChange: (String) -> Unit,
    private val onShowCategoryMenu: (Boolean) -> Unit,
    private val showCategoryMenu: Boolean,
    private val onManualCategoryChange: (TaskCategory) -> Unit,
) {
    /**
     * Stacks a section label, the title field and the category block, with 14dp between them.
     */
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
            // The 999dp corner radius is larger than the field's height, so the shape ends up
            // fully rounded, like a pill.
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
            // The tighter 8dp spacing keeps the category label visually closer to its picker than
            // to the title field above.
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
                    // Forwards the menu flag and both category callbacks unchanged, so opening the
                    // menu and picking a category are handled by the caller.
                    CategoryRowContent(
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

/**
 * Lays out the four plan inputs as a two-by-two grid. Each input's current string comes from
 * uiState, and each edit goes to its own callback.
 */
@Composable
internal fun ManualEditorSections(
    uiState: ParentTaskEditorUiState,
    onManualPrincipalChange: (String) -> Unit,
    onManualRewardRateChange: (String) -> Unit,
    onManualDurationChange: (String) -> Unit,
    onManualSupplementaryChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "计划参数",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // Each field takes weight(1f), so the two split the row's width equally. Top alignment
        // keeps their labels level.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ParameterField(
                modifier = Modifier.weight(1f),
                label = "投入金币",
                value = uiState.manualPrincipalInput,
                suffix = "金币",
                onValueChange = onManualPrincipalChange
            )
            ParameterField(
                modifier = Modifier.weight(1f),
                label = "完成奖励",
                value = uiState.manualRewardRateInput,
                suffix = "%",
                onValueChange = onManualRewardRateChange
            )
        }
        // The second row repeats the first row's layout so the grid columns line up.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This field and the one after it override the Decimal default with the Number
            // keyboard. That only changes the on-screen keyboard and does not filter what is
            // typed.
            ParameterField(
                modifier = Modifier.weight(1f),
                label = "计划周期",
                value = uiState.manualDurationInput,
                suffix = "天",
                onValueChange = onManualDurationChange,
                keyboardType = KeyboardType.Number
            )
            ParameterField(
                modifier = Modifier.weight(1f),
                label = "补打卡上限",
                value = uiState.manualSupplementaryInput,
                suffix = "次",
                onValueChange = onManualSupplementaryChange,
                keyboardType = KeyboardType.Number
            )
        }
    }
}

/**
 * The caller supplies the modifier so it can apply RowScope's weight. The suffix is drawn inside
 * the field as trailing text, e.g. "%" for the reward rate.
 */
@Composable
private fun ParameterField(
    modifier: Modifier,
    label: String,
    value: String,
    suffix: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Decimal,
) {
    // Height is fixed at 64dp for the label and the field together, so all four cells are the same
    // size whatever their content.
    Column(modifier = modifier.height(64.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelSmall)
        // singleLine keeps long input from growing the field vertically inside the fixed-height
        // column.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            trailingIcon = {
                Text(
                    text = suffix,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        )
    }
}
