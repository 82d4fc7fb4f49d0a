/*
 * Shows the editor's category row: the current manual category title beside a down arrow that
 * anchors a dropdown menu. The caller owns whether the menu is open. Tapping the row requests true
 * through onShowCategoryMenu, and dismissing the menu requests false. The chosen category goes
 * back through onManualCategoryChange.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary

@Composable
fun CategoryRowContent(
    onShowCategoryMenu: (Boolean) -> Unit,
    uiState: ParentTaskEditorUiState,
    showCategoryMenu: Boolean,
    onManualCategoryChange: (TaskCategory) -> Unit
) {
    // clickable comes before padding, so the padded insets also respond to taps.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onShowCategoryMenu(true) }
                .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title changes only when the caller recomposes with a new uiState.
        Text(
            text = uiState.manualCategory.title,
            color = JinPrimary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
        // Wrapping the icon and menu in one Box anchors the dropdown at the arrow rather than the
        // row's start.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = JinPrimary
            )
            // The menu never closes itself, because dismissal only reports false.
            DropdownMenu(
                expanded = showCategoryMenu,
                onDismissRequest = { onShowCategoryMenu(false) }
            ) {
                // The menu items are given onManualCategoryChange to report the picked category.
                CategoryMenuItems(onManualCategoryChange)
            }
        }
    }
}
