/*
 * Shows the child's reward store: a balance card, an optional message card, reward items grouped
 * by category with a redeem button each, and recent redemption requests with their status. The
 * screen reads RewardStoreViewModel's state and sends back only two events: redeem with an item
 * id, and clearMessage to dismiss the message. The texts and each item's redeemability all come
 * from the state.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.presentation.components.AppCard

@Composable
fun RewardStoreRoute(viewModel: RewardStoreViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The whole page scrolls as one column, so long category lists push the recent requests
    // further down.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("奖励商店", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("${uiState.childName} 的可用金币", style = MaterialTheme.typography.bodyMedium)
                Text(uiState.availableCoinsText, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
        }
        // The message card appears only while the state holds a message. Its button clears the
        // message through the view model, so the card stays until the child dismisses it.
        uiState.message?.let { message ->
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
                }
            }
        }
        // The hint appears only when there are no categories at all. A category that has no items
        // still shows its title card.
        if (uiState.categories.isEmpty()) {
            Text("暂无奖励，请家长先添加", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        uiState.categories.forEach { category ->
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(category.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    category.items.forEach { item ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.title, fontWeight = FontWeight.Bold)
                                Text(item.costText, style = MaterialTheme.typography.bodySmall)
                            }
                            // The button is disabled when canRedeem is false, so redeem is called
                            // only for items the state allows. Its label also comes from the
                            // state.
                            Button(onClick = { viewModel.redeem(item.id) }, enabled = item.canRedeem) { Text(item.actionText) }
                        }
                    }
                }
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("最近兑换", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Same pattern as the categories: the hint is drawn first, and the loop draws
                // nothing when the list is empty.
                if (uiState.recentRequests.isEmpty()) {
                    Text("还没有兑换记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                uiState.recentRequests.forEach { request ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(request.title)
                            Text(request.timeText, style = MaterialTheme.typography.bodySmall)
                        }
                        // The status is the ready-made text from state, shown to the right of the
                        // title and time.
                        Text(request.statusText, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
