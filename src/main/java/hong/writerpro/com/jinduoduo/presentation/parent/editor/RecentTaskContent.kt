/*
 * Renders one recent task as a rounded card with a light vertical gradient: a header with title,
 * category and plan length beside a status chip, a row of category and principal chips, and an
 * optional row of action buttons. The class is itself a composable function value, so a caller
 * builds it with the task state and two callbacks, then invokes it inside a composition. Both
 * callbacks receive only the task id, and the state's canCancel and canEnd flags decide which
 * buttons appear.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed

/**
 * Holds no Compose state of its own; the task is fixed when the instance is built, so showing a
 * changed task needs a new instance.
 */
internal class RecentTaskContent(
    private val task: ParentEditorRecentTaskUiState,
    private val onCancelTask: (String) -> Unit,
    private val onEndTask: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFFFCF8),
                            Color(0xFFFFF8F1),
                        ),
                    ),
                    shape = RoundedCornerShape(22.dp),
                )
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives the text column all width the status chip leaves over, so long
                // titles shrink this column instead of pushing the chip off the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = task.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // For example, categoryTitle "X" with durationDays 21 shows as "X · 21 天计划".
                    Text(
                        text = "${task.categoryTitle} · ${task.durationDays} 天计划",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The chip's label comes from statusText, but its color is derived separately from
                // status through statusColor, so the two fields must agree for the chip to look
                // consistent.
                RecentStatusChip(
                    text = task.statusText,
                    color = statusColor(task.status),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecentMetaChip(
                    text = task.categoryTitle,
                    containerColor = Color(0xFFEEF4FA),
                    contentColor = Color(0xFF5C7895),
                )
                RecentMetaChip(
                    text = "本金 ${task.principalText}",
                    containerColor = JinGold.copy(alpha = 0.12f),
                    contentColor = JinGold,
                )
            }

            // When neither flag is set the whole row is left out, so the column's 12.dp spacing
            // adds no empty gap below the chips.
            if (task.canCancel || task.canEnd) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When both flags are true, the text-style cancel button sits to the left of
                    // the filled end button, and both are pushed to the right edge.
                    if (task.canCancel) {
                        TextButton(onClick = { onCancelTask(task.id) }) {
                            Text("取消任务")
                        }
                    }
                    if (task.canEnd) {
                        // A 999.dp corner radius is larger than half the button's height, so the
                        // shape is drawn as a full pill.
                        Button(
                            onClick = { onEndTask(task.id) },
                            shape = RoundedCornerShape(999.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = JinWarmRed),
                        ) {
                            Text("结束任务")
                        }
                    }
                }
            }
        }
    }
}
