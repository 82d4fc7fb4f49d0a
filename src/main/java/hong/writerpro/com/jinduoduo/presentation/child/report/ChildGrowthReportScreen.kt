/*
 * Renders the child's growth report from ChildGrowthReportViewModel's state. The route collects
 * that state and passes it to a stateless screen. The screen lays out a series of cards: rank,
 * summary metrics, detail tiles, monthly scores, a three-month trend, the coin account, the
 * archive of approved records and recent transactions. Two private helpers give each section a
 * titled card and each row a label-value layout. reportToneColor turns each metric's tone string
 * into a theme color.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.PreviewImage
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinGreen
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary
import hong.writerpro.com.jinduoduo.ui.theme.JinSky
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed

@Composable
fun ChildGrowthReportRoute(viewModel: ChildGrowthReportViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keeping state collection out of the screen lets ChildGrowthReportScreen be driven directly
    // with any ChildGrowthReportUiState.
    ChildGrowthReportScreen(uiState)
}

@Composable
fun ChildGrowthReportScreen(uiState: ChildGrowthReportUiState) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("成长报告", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Without report access, only the title and the membership card are shown. return@Column
        // ends the column's content early, so none of the report sections are composed.
        if (!uiState.supportsReports) {
            AppCard {
                Text("成长报告为会员功能", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("请家长在家长中心开通会员后查看完整报告。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }
        AppCard {
            Text(uiState.rankTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(uiState.levelStarsText)
            Text("段位进度 ${uiState.rankProgressText}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        uiState.summaryMetrics.forEach { metric ->
            AppCard {
                ReportLine(metric.title, metric.value, reportToneColor(metric.tone))
                Text(metric.subtitle, style = MaterialTheme.typography.labelMedium)
            }
        }
        ReportSection("成长明细") {
            uiState.detailTiles.forEach { ReportLine(it.title, it.value) }
        }
        ReportSection("月度评分 · ${uiState.monthlyPeriodText}") {
            ReportLine("综合评分", uiState.overallScoreText, JinPrimary)
            uiState.monthlyMetrics.forEach { metric ->
                ReportLine(metric.title, "${metric.scoreText}（${metric.benchmarkText}）", reportToneColor(metric.tone))
            }
        }
        // The header joins the month labels with slashes. Each trend row joins its values with
        // arrows, each rounded to a whole number, and shows only the last benchmark value. For
        // example, values 62.4, 70.6 and 81.0 with benchmarks ending in 75.0 read 62 → 71 → 81（基准
        // 75）.
        ReportSection("近三个月趋势（${uiState.monthLabels.joinToString(" / ")}）") {
            uiState.trendSeries.forEach { series ->
                ReportLine(
                    series.title,
                    series.values.joinToString(" → ") { "%.0f".format(it) } +
                        "（基准 ${series.benchmarkValues.lastOrNull()?.let { "%.0f".format(it) }.orEmpty()}）",
                    reportToneColor(series.tone)
                )
            }
        }
        ReportSection("金币账户") {
            uiState.accountMetrics.forEach { ReportLine(it.title, it.value) }
        }
        ReportSection("成长档案") {
            // The empty notice is drawn before the loop, and the loop then draws nothing.
            if (uiState.archiveRecords.isEmpty()) Text("还没有审核通过的记录")
            uiState.archiveRecords.forEach { record ->
                ReportLine(record.taskTitle, record.timeText)
                Text(record.summaryText, style = MaterialTheme.typography.labelMedium)
                // Blank notes are skipped, just like missing ones.
                record.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                record.imageUrls.forEach { url ->
                    PreviewImage(model = url, contentDescription = record.taskTitle, previewHeight = 120.dp, onClick = {})
                }
            }
        }
        ReportSection("最近流水") {
            if (uiState.transactions.isEmpty()) Text("暂无流水")
            uiState.transactions.forEach { item ->
                ReportLine("${item.title} · ${item.timeText}", item.amountText, if (item.isPositive) JinGreen else JinWarmRed)
            }
        }
    }
}

@Composable
private fun ReportSection(title: String, content: @Composable () -> Unit) {
    AppCard {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun ReportLine(title: String, value: String, color: Color = Color.Unspecified) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Bold, color = color)
    }
}

/**
 * Tone strings must match exactly, including case. An unknown or lowercase tone leaves the color
 * unspecified.
 */
private fun reportToneColor(tone: String): Color = when (tone) {
    "PRIMARY" -> JinPrimary
    "GREEN" -> JinGreen
    "GOLD" -> JinGold
    "RED" -> JinWarmRed
    "BLUE" -> JinSky
    "PURPLE" -> Color(0xFF7E57C2)
    else -> Color.Unspecified
}
