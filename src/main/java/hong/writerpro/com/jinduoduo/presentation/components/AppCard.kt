/*
 * Wraps grouped content in the app's themed card, and ChildTasksRoute and the approval screen
 * build their sections from it.
 */
package hong.writerpro.com.jinduoduo.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.ui.theme.JinSurface

/**
 * The app's rounded surface card; its content is stacked in a padded column.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended after the caller's modifier, so a card fills the width unless the
    // caller already constrained it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = JinSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // Items from the caller's content get an 18dp inset and 12dp gaps, on top of any spacing
        // they add themselves.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
