/*
 * Renders the child's home screen as one scrolling column of four cards, all driven by a single
 * ChildHomeUiState that the route collects from the view model. The route collects the state and
 * passes it down with the task-detail callback, and every section reads only from that state. The
 * today-progress card is the one exception: it remembers the previous status and expected value so
 * it can play a short scale pulse when the plan turns completed. Small mapping functions at the
 * end turn status and category enums into colors and icons. Tapping a recent-plan row is the only
 * user action, and it forwards that task's id.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinGreen
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary
import hong.writerpro.com.jinduoduo.ui.theme.JinSky
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed
import kotlinx.coroutines.delay

@Composable
fun ChildHomeRoute(
    viewModel: ChildHomeViewModel = hiltViewModel(),
    onOpenTaskDetail: (String) -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops receiving updates in the background and resumes with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    ChildHomeScreen(uiState = uiState, onOpenTaskDetail = onOpenTaskDetail)
}

/**
 * The screen is stateless and just stacks the sections in a fixed top-to-bottom order.
 * verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
 * staying fixed around it.
 */
@Composable
fun ChildHomeScreen(uiState: ChildHomeUiState, onOpenTaskDetail: (String) -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ChildHeaderCard(uiState)
        AccountGridSection(uiState)
        TodayProgressSection(uiState)
        QuickTaskSection(uiState, onOpenTaskDetail)
    }
}

/**
 * The left column takes all width the ring does not use, through weight(1f). It stacks greeting,
 * meta line and weekly summary. The right side is a fixed 70dp XP ring.
 */
@Composable
private fun ChildHeaderCard(state: ChildHomeUiState) {
    AppCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(state.greeting, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    state.meta,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    state.weeklyPlanSummary,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Box(
                modifier = Modifier.size(70.dp),
                contentAlignment = Alignment.Center
            ) {
                // xpProgress is passed through the lambda overload, so the indicator reads it when
                // drawing rather than during composition.
                CircularProgressIndicator(
                    progress = { state.xpProgress },
                    modifier = Modifier.fillMaxSize(),
                    color = JinPrimary,
                    strokeWidth = 6.dp,
                    trackColor = JinPrimary.copy(alpha = 0.16f)
                )
                // The XP count sits centred over the ring. For example, xp 120 shows "120 XP"
                // inside an arc filled to xpProgress.
                Text(
                    "${state.xp} XP",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Builds a fixed 2x2 grid in which tile i takes accounts[i] together with colors[i] and icons[i].
 * getOrNull plus orEmpty turns a missing account into an empty title and amount. With three
 * accounts, the fourth tile still shows its warm-red circle and check icon but no text. Accounts
 * past index 3 are never shown.
 */
@Composable
private fun AccountGridSection(state: ChildHomeUiState) {
    val colors = listOf(JinSky, JinGreen, JinGold, JinWarmRed)
    val icons = listOf(Icons.Filled.Shield, Icons.Filled.Lock, Icons.Filled.AccessTime, Icons.Filled.CheckCircle)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each tile has weight(1f), so the two tiles in a row split the width equally whatever
        // their text length.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            AccountTileCard(
                modifier = Modifier.weight(1f),
                title = state.accounts.getOrNull(0)?.title.orEmpty(),
                amount = state.accounts.getOrNull(0)?.amount.orEmpty(),
                color = colors[0],
                icon = icons[0]
            )
            AccountTileCard(
                modifier = Modifier.weight(1f),
                title = state.accounts.getOrNull(1)?.title.orEmpty(),
                amount = state.accounts.getOrNull(1)?.amount.orEmpty(),
                color = colors[1],
                icon = icons[1]
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            AccountTileCard(
                modifier = Modifier.weight(1f),
                title = state.accounts.getOrNull(2)?.title.orEmpty(),
                amount = state.accounts.getOrNull(2)?.amount.orEmpty(),
                color = colors[2],
                icon = icons[2]
            )
            AccountTileCard(
                modifier = Modifier.weight(1f),
                title = state.accounts.getOrNull(3)?.title.orEmpty(),
                amount = state.accounts.getOrNull(3)?.amount.orEmpty(),
                color = colors[3],
                icon = icons[3]
            )
        }
    }
}

/**
 * A tile shows a 32dp coloured circle with a white 18dp icon, then a small label and a bold
 * amount. The icon has no content description, so screen readers hear only the two texts.
 */
@Composable
private fun AccountTileCard(
    modifier: Modifier,
    title: String,
    amount: String,
    color: Color,
    icon: ImageVector
) {
    AppCard(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            }
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(amount, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws the today card: a status pill, the count, an optional expected-value pill, a progress bar
 * and a subtitle. Colour and icon both come from todayStatusType. The bar fill springs toward the
 * new value, and a completion pulse briefly enlarges the pill, the count and the bar.
 */
@Composable
private fun TodayProgressSection(state: ChildHomeUiState) {
    val tone = todayStatusColor(state.todayStatusType)
    val statusIcon = todayStatusIcon(state.todayStatusType)
    // Progress is clamped before animating, so a value of 1.3 animates to 1f and -0.2 animates to
    // 0f. The medium-bouncy, low-stiffness spring makes the fill glide and wobble slightly on each
    // change.
    val animatedProgress by animateFloatAsState(
        targetValue = state.todayProgressValue.coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "today_progress"
    )
    // These remembered values persist across recompositions and act as the baseline for
    // comparison. hasSeenStatus starts false, so the first effect run only records the incoming
    // values and never pulses. Opening the screen on an already-completed day therefore shows no
    // animation.
    var previousStatus by remember { mutableStateOf(state.todayStatusType) }
    var previousExpected by remember { mutableStateOf(state.todayExpected) }
    var hasSeenStatus by remember { mutableStateOf(false) }
    var completionPulse by remember { mutableStateOf(false) }
    // Pulse briefly when today's plan turns completed, or when a completed plan's expected value changes.
    LaunchedEffect(state.todayStatusType, state.todayExpected) {
        // Worked case: previousStatus IN_PROGRESS, new status COMPLETED and hasSeenStatus true
        // make this true. Staying COMPLETED across recompositions does not, because the status did
        // not change.
        val justCompleted =
            hasSeenStatus &&
                previousStatus != state.todayStatusType &&
                state.todayStatusType == ChildTodayProgressStatus.COMPLETED
        // This covers a plan that is already COMPLETED when only todayExpected changes text. The
        // pulse fires again, but only while the status is COMPLETED.
        val expectedChanged =
            hasSeenStatus &&
                state.todayStatusType == ChildTodayProgressStatus.COMPLETED &&
                previousExpected != state.todayExpected
        // The baseline is updated before the delay. If new keys cancel and relaunch this effect
        // mid-pulse, the next run then compares against the latest values rather than stale ones.
        previousStatus = state.todayStatusType
        previousExpected = state.todayExpected
        hasSeenStatus = true
        // The pulse holds completionPulse true for about 220 ms. The three scale animations below
        // chase 1.0x upward and then settle back once the flag clears.
        if (justCompleted || expectedChanged) {
            completionPulse = true
            // LaunchedEffect cancels the running coroutine when either key changes or the card
            // leaves composition. The finally block still clears the flag, so the scales never
            // stay enlarged after a cancelled delay.
            try {
                delay(220)
            } finally {
                completionPulse = false
            }
        }
    }
    // The pulse targets differ by element: the status pill grows to 1.03x, and the count and
    // expected pill grow to 1.04x. Both use a medium-bouncy spring, so they overshoot a little on
    // the way up and back.
    val capsuleScale by animateFloatAsState(
        targetValue = if (completionPulse) 1.03f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "today_capsule_scale"
    )
    val progressCardScale by animateFloatAsState(
        targetValue = if (completionPulse) 1.04f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "today_content_scale"
    )
    // Only the bar's height grows, to 1.14x, and it uses a no-bounce spring so the thin track
    // thickens smoothly.
    val progressBarScaleY by animateFloatAsState(
        targetValue = if (completionPulse) 1.14f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy),
        label = "today_bar_scale"
    )
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("今日进度", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The pill's text comes from todayStatus, while its icon and tone come from
                // todayStatusType. The two fields must agree for the pill to read consistently.
                StatusCapsule(
                    text = state.todayStatus,
                    icon = statusIcon,
                    tone = tone,
                    scale = capsuleScale
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // The count and the expected pill share progressCardScale, so they pulse together.
                Text(
                    state.todayProgressCount,
                    modifier = Modifier.scale(progressCardScale),
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold
                )
                // The expected pill appears only when showTodayExpected is set. It uses the status
                // tone, so it changes colour with the status pill.
                if (state.showTodayExpected) {
                    MetricCapsule(
                        text = state.todayExpected,
                        icon = Icons.Filled.AutoAwesome,
                        tone = tone,
                        scale = progressCardScale
                    )
                }
            }
            // The bar receives the animated, clamped value, not the raw state value.
            ProgressTrack(progress = animatedProgress, tone = tone, scaleY = progressBarScaleY)
            Text(
                state.todaySubtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * With no quick tasks, this card shows a fixed two-line placeholder. Otherwise it composes one row
 * per task in list order. All rows are built eagerly inside the screen's scrolling column.
 */
@Composable
private fun QuickTaskSection(state: ChildHomeUiState, onOpenTaskDetail: (String) -> Unit) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("最近计划", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (state.quickTasks.isEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("还没有新计划", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    Text(
                        "家长发布后会显示在这里",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                state.quickTasks.forEach { task ->
                    val statusColor = taskStatusColor(task.statusType)
                    // The whole row is the tap target and passes task.id to the detail callback.
                    // The icon, title, meta and status pill inside carry no click handlers of
                    // their own.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenTaskDetail(task.id) },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(taskCategoryIcon(task.category), contentDescription = null, tint = JinPrimary)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(task.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                            Text(
                                task.meta,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // A 999dp corner radius gives fully rounded pill ends at any text length.
                        // The fill is the status colour at 16% alpha, and the text uses the full
                        // colour.
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = statusColor.copy(alpha = 0.16f)
                        ) {
                            Text(
                                task.status,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                color = statusColor,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the status pill as a tinted pill with a 10% fill and an 18% border. It gets a 10dp shadow
 * only while scale is above 1, which happens during the completion pulse and its spring back.
 */
@Composable
private fun StatusCapsule(
    text: String,
    icon: ImageVector,
    tone: Color,
    scale: Float
) {
    val shape = RoundedCornerShape(999.dp)
    val border = BorderStroke(1.dp, tone.copy(alpha = 0.18f))
    Surface(
        modifier = Modifier.scale(scale),
        shape = shape,
        color = tone.copy(alpha = 0.10f),
        shadowElevation = if (scale > 1f) 10.dp else 0.dp,
        border = border
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tone)
            Text(text, color = tone, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Uses the same pill layout as StatusCapsule but lighter: an 8% fill, a 14% border, 7dp vertical
 * padding and a 12dp shadow while scaled up. This keeps it visually secondary to the status pill.
 */
@Composable
private fun MetricCapsule(
    text: String,
    icon: ImageVector,
    tone: Color,
    scale: Float
) {
    val shape = RoundedCornerShape(999.dp)
    val border = BorderStroke(1.dp, tone.copy(alpha = 0.14f))
    Surface(
        modifier = Modifier.scale(scale),
        shape = shape,
        color = tone.copy(alpha = 0.08f),
        shadowElevation = if (scale > 1f) 12.dp else 0.dp,
        border = border
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tone)
            Text(text, color = tone, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * BoxWithConstraints supplies maxWidth, so the fill is sized as a fraction of the track's real
 * width. The track is drawn first and the fill on top, both 8dp tall.
 */
@Composable
private fun ProgressTrack(progress: Float, tone: Color, scaleY: Float) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(999.dp))
                .background(tone.copy(alpha = 0.12f))
        )
        // Any positive progress shows at least a short visible segment.
        val progressWidth =
            if (progress > 0f) {
                // Worked example with a 300dp track: progress 0.05 gives 15dp, which is raised to
                // 32dp; 0.5 gives 150dp. Zero or negative progress skips this branch and draws no
                // fill.
                val minVisibleWidth = 32.dp
                val measuredWidth = maxWidth * progress
                if (measuredWidth > minVisibleWidth) measuredWidth else minVisibleWidth
            } else {
                0.dp
            }
        // scale acts at the graphics layer, so the pulse's taller bar does not change the 8dp
        // layout height or shift the subtitle below. The fill is drawn thicker only in place.
        Box(
            modifier = Modifier
                .width(progressWidth)
                .height(8.dp)
                .scale(scaleX = 1f, scaleY = scaleY)
                .clip(RoundedCornerShape(999.dp))
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(tone.copy(alpha = 0.72f), tone)
                    )
                )
        )
    }
}

/**
 * This is an exhaustive when with no else branch. A new ChildTodayProgressStatus constant will not
 * compile until it is mapped here and in todayStatusIcon. NO_PLAN uses a fixed grey instead of a
 * theme colour.
 */
private fun todayStatusColor(status: ChildTodayProgressStatus): Color =
    when (status) {
        ChildTodayProgressStatus.NO_PLAN -> Color(0xFF8A9099)
        ChildTodayProgressStatus.IDLE -> JinSky
        ChildTodayProgressStatus.IN_PROGRESS -> JinGold
        ChildTodayProgressStatus.WAITING_APPROVAL -> JinPrimary
        ChildTodayProgressStatus.COMPLETED -> JinGreen
        ChildTodayProgressStatus.NEEDS_RETRY -> JinWarmRed
    }

private fun todayStatusIcon(status: ChildTodayProgressStatus): ImageVector =
    when (status) {
        ChildTodayProgressStatus.NO_PLAN -> Icons.Filled.DateRange
        ChildTodayProgressStatus.IDLE -> Icons.Filled.Edit
        ChildTodayProgressStatus.IN_PROGRESS -> Icons.Filled.BarChart
        ChildTodayProgressStatus.WAITING_APPROVAL -> Icons.Filled.AccessTime
        ChildTodayProgressStatus.COMPLETED -> Icons.Filled.CheckCircle
        ChildTodayProgressStatus.NEEDS_RETRY -> Icons.Filled.Error
    }

/**
 * Maps each task category to its row icon. Reading and exercise use auto-mirrored icons, which
 * flip in right-to-left layouts.
 */
private fun taskCategoryIcon(category: TaskCategory): ImageVector =
    when (category) {
        TaskCategory.STUDY -> Icons.Filled.School
        TaskCategory.READING -> Icons.AutoMirrored.Filled.MenuBook
        TaskCategory.EXERCISE -> Icons.AutoMirrored.Filled.DirectionsRun
        TaskCategory.CHORES -> Icons.Filled.Home
        TaskCategory.CHARACTER -> Icons.Filled.Star
        TaskCategory.SOCIAL -> Icons.Filled.Groups
        TaskCategory.CREATIVITY -> Icons.Filled.Palette
    }

/**
 * PENDING_SETTLEMENT and COMPLETED both map to JinGreen, so their pills differ only by their
 * status text. ENDED uses plain grey, and OFFERED uses a fixed colour outside the theme set.
 */
private fun taskStatusColor(status: TaskStatus): Color =
    when (status) {
        TaskStatus.OFFERED -> Color(0xFF5B56E6)
        TaskStatus.ACTIVE -> JinSky
        TaskStatus.PENDING -> JinGold
        TaskStatus.PENDING_SETTLEMENT -> JinGreen
        TaskStatus.COMPLETED -> JinGreen
        TaskStatus.ENDED -> Color.Gray
        TaskStatus.FAILED -> JinWarmRed
    }
