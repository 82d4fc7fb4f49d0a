/*
 * Renders a dialog body for stepping through a list of images one at a time. A header shows the
 * title, a one-based position counter and a button that calls onDismiss. Below it, the image at
 * the current index is shown, followed by previous/next buttons when there is more than one model.
 * The caller owns currentIndex; the buttons write to it, which recomposes the counter, the image
 * and the buttons' enabled states.
 */
package hong.writerpro.com.jinduoduo.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected.
 */
internal class ProofImageViewerDialogContent(
    private val models: List<Any>,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val currentIndex: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = title,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The stored index is zero-based, so the counter adds one: index 0 of 3 models
                    // reads "1 / 3".
                    Text(
                        text = "${currentIndex.intValue + 1} / ${models.size}",
                        color = Color.White.copy(alpha = 0.74f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                TextButton(onClick = onDismiss) {
                    Text("关闭", color = Color.White)
                }
            }

            // This line does not clamp the index, so models must be non-empty and currentIndex
            // within 0..lastIndex, or list indexing throws IndexOutOfBoundsException.
            val current = models[currentIndex.intValue]
            // The empty onClick makes tapping the enlarged image do nothing.
            PreviewImage(
                model = current,
                contentDescription = "$title ${currentIndex.intValue + 1}",
                previewHeight = 420.dp,
                onClick = {},
            )

            // With a single model, the whole navigation row is left out.
            if (models.size > 1) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The handler clamps the new index at 0, and the button is disabled on the
                    // first image.
                    OutlinedButton(
                        onClick = { currentIndex.intValue = (currentIndex.intValue - 1).coerceAtLeast(0) },
                        modifier = Modifier.weight(1f),
                        enabled = currentIndex.intValue > 0,
                    ) {
                        Text("上一张")
                    }
                    // The handler clamps the new index at lastIndex: with 3 models, index 2 stays
                    // 2, where the button is also disabled.
                    OutlinedButton(
                        onClick = { currentIndex.intValue = (currentIndex.intValue + 1).coerceAtMost(models.lastIndex) },
                        modifier = Modifier.weight(1f),
                        enabled = currentIndex.intValue < models.lastIndex,
                    ) {
                        Text("下一张")
                    }
                }
            }
        }
    }
}
