/*
 * Shared helpers for the task editor: category menu entries, outlined text field colours, a
 * status-to-colour mapping and two pill-shaped chips. RecentStatusChip derives a tinted chip from
 * a single colour and leaves the drawing to RecentMetaChip.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinGreen
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary
import hong.writerpro.com.jinduoduo.ui.theme.JinSky
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed

/** One menu entry per category; closing the menu is left to the caller's callback. */
@Composable
internal fun CategoryMenuItems(onManualCategoryChange: (TaskCategory) -> Unit) {
    TaskCategory.entries.forEach { category ->
        DropdownMenuItem(text = { Text(category.title) }, onClick = { onManualCategoryChange(category) })
    }
}

/**
 * Both container colours are the same, so focus only changes the border, from the fixed light
 * unfocused colour to JinPrimary.
 */
@Composable
internal fun editorPillTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = JinPrimary,
    unfocusedBorderColor = Color(0xFFE8DACE),
    focusedContainerColor = Color(0xFFFFFEFC),
    unfocusedContainerColor = Color(0xFFFFFEFC),
)

/**
 * Used as an expression over an enum, this when must cover every TaskStatus. Adding a status
 * therefore fails to compile until it gets a colour here.
 */
internal fun statusColor(status: TaskStatus): Color = when (status) {
    TaskStatus.OFFERED -> JinSky
    TaskStatus.ACTIVE, TaskStatus.COMPLETED -> JinGreen
    TaskStatus.PENDING, TaskStatus.PENDING_SETTLEMENT -> JinGold
    TaskStatus.ENDED -> Color(0xFF7A7F87)
    TaskStatus.FAILED -> JinWarmRed
}

@Composable
internal fun RecentStatusChip(text: String, color: Color) {
    // The container is the same colour at 12 % alpha, so text and background always share a hue.
    RecentMetaChip(text = text, containerColor = color.copy(alpha = 0.12f), contentColor = color)
}

@Composable
internal fun RecentMetaChip(text: String, containerColor: Color, contentColor: Color) {
    // A 999 dp corner radius is more than half the chip's height, so the ends are fully rounded
    // whatever the text size.
    Surface(shape = RoundedCornerShape(999.dp), color = containerColor) {
        Text(
            text = text,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
