/*
 * Shows the child's profile in three cards: name with XP and level progress, rank, and a streak
 * card that lists its milestones. Below them, three buttons open bottom sheets with the growth
 * guide, the service agreement or the privacy policy. Every figure arrives as ready-made text from
 * ChildProfileViewModel's state. The screen itself only tracks which sheet is open, storing it as
 * a ChildProfileSheetKind name, and builds that sheet's sections locally.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.logic.GrowthRankTier
import hong.writerpro.com.jinduoduo.domain.logic.LevelSystem
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary

/**
 * Being a file-level value, this lambda is a single instance, so row content built from it keeps
 * the same identity across recompositions.
 */
internal val growthGuideButtonContent: @Composable RowScope.() -> Unit = { Text("成长指南") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildProfileRoute(viewModel: ChildProfileViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds the open sheet as an enum name, or null when no sheet is open. Any value written here
    // must be a ChildProfileSheetKind name, or valueOf below throws.
    val activeSheetName = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(uiState.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(uiState.meta, style = MaterialTheme.typography.bodyMedium)
                Text("${uiState.xp} XP", fontWeight = FontWeight.Bold)
                // LinearProgressIndicator treats progress as a fraction from 0 to 1, so xpProgress
                // is expected to be in that range.
                LinearProgressIndicator(progress = { uiState.xpProgress }, modifier = Modifier.fillMaxWidth(), color = JinPrimary)
                Text(uiState.levelHintText, style = MaterialTheme.typography.bodySmall)
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("段位：${uiState.currentRankTitle}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("段位进度 ${uiState.rankProgressText} · 星级 ${uiState.starsText}")
                Text("成长计划 ${uiState.weeklyPlanValueText}")
                Text(uiState.rankHintText, style = MaterialTheme.typography.bodySmall)
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("连续打卡 ${uiState.streakText}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                uiState.streakMilestones.forEach { milestone ->
                    Text(
                        "${milestone.day} 天 · ${milestone.xp} XP · " + when {
                            milestone.isReached -> "已达成"
                            milestone.isCurrentTarget -> "当前目标"
                            else -> "未达成"
                        },
                        fontWeight = if (milestone.isCurrentTarget) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // GrowthGuideButton is handed the sheet state holder itself rather than a callback.
            // The other two buttons set the holder inline here.
            GrowthGuideButton(activeSheetName)
            TextButton(onClick = { activeSheetName.value = ChildProfileSheetKind.SERVICE_AGREEMENT.name }) { Text("服务协议") }
            TextButton(onClick = { activeSheetName.value = ChildProfileSheetKind.PRIVACY_POLICY.name }) { Text("隐私政策") }
        }
    }
    // Only one sheet can be open at a time. Dismissing it sets the name back to null, which
    // removes the sheet on the next recomposition.
    activeSheetName.value?.let { name ->
        val kind = ChildProfileSheetKind.valueOf(name)
        ModalBottomSheet(onDismissRequest = { activeSheetName.value = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                childProfileSheetSections(kind).forEach { section ->
                    Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    section.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}

/**
 * Builds each sheet's text by kind. The growth guide takes its numbers from the domain objects, so
 * it follows them. For example, if FinanceEngine.xpRequired(1) returned 100, the second line would
 * read N × 100 XP. The guide also gets one extra line per GrowthRankTier entry, giving that tier's
 * first and last level.
 */
private fun childProfileSheetSections(kind: ChildProfileSheetKind): List<ComplianceSectionUiState> = when (kind) {
    ChildProfileSheetKind.GROWTH_GUIDE -> listOf(
        ComplianceSectionUiState(
            "成长指南",
            listOf(
                "每次打卡经家长审核通过，每次记录得 100 XP。",
                "升到 Lv.N 需要累计 N × ${FinanceEngine.xpRequired(1)} XP，最高 Lv.${LevelSystem.maxLevel}。",
                "每个段位最多 ${LevelSystem.maxStarsPerRank} 颗星。"
            ) + GrowthRankTier.entries.map { "${it.title}：Lv.${it.levelRange.first}-${it.levelRange.last}" }
        )
    )
    // The agreement and the privacy policy are fixed text, one section each.
    ChildProfileSheetKind.SERVICE_AGREEMENT -> listOf(
        ComplianceSectionUiState(
            "服务协议",
            listOf(
                "金币是家庭内部的成长积分，由家长发布任务、审核记录并发放。",
                "任务、奖励和兑换都由家长决定，孩子的兑换申请需家长通过。",
                "付费方案解锁更多孩子、智能计划和成长报告。"
            )
        )
    )
    ChildProfileSheetKind.PRIVACY_POLICY -> listOf(
        ComplianceSectionUiState(
            "隐私政策",
            listOf(
                "应用保存孩子的昵称、年龄、任务、打卡记录、金币流水和签名。",
                "这些数据存在本机，并按家庭码同步到家庭云端，供同一家庭的设备读取。",
                "打卡照片只在上传后用于家长审核和成长档案。"
            )
        )
    )
}
