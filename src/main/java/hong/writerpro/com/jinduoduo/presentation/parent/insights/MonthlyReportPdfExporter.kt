/*
 * Renders a monthly report into a PDF in the app cache and returns a FileProvider content URI for
 * it. export draws four sections in a fixed order through the private PdfWriter. PdfWriter keeps
 * one open page, its canvas and a vertical cursor. It wraps each text with StaticLayout and starts
 * a new page when the next block would cross the bottom margin. finish closes the last page, and
 * only then are the bytes written and the document closed.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

object MonthlyReportPdfExporter {
    /**
     * Page size and margins are in PDF page units, so unindented text wraps at 595 - 28 - 28 =
     * 539.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val LEFT_MARGIN = 28
    private const val TOP_MARGIN = 28
    private const val RIGHT_MARGIN = 28
    /**
     * Text must end at or above 842 - 34 = 808.
     */
    private const val BOTTOM_MARGIN = 34
    /**
     * The returned URI uses the authority packageName.fileprovider, so getUriForFile only succeeds
     * if such a provider covers the cache reports path.
     */
    fun export(context: Context, input: MonthlyReportPdfExportInput): Uri {
        val document = PdfDocument()
        val pageWriter = PdfWriter(document)
        val titlePaint = textPaint(size = 22f, isBold = true, color = Color.BLACK)
        val sectionTitlePaint = textPaint(size = 15f, isBold = true, color = Color.BLACK)
        val bodyPaint = textPaint(size = 12f, color = Color.BLACK)
        val captionPaint = textPaint(size = 12f, color = Color.DKGRAY)

        pageWriter.drawLine("金成长每月成长报告", titlePaint)
        // A blank child name falls back to a default label, while the period text is printed as
        // given.
        pageWriter.drawLine("孩子：${input.childName.ifBlank { "孩子" }}  报告期：${input.periodText}", captionPaint)
        pageWriter.addSpacing(6)

        pageWriter.drawLine("一、月度评分概览", sectionTitlePaint)
        pageWriter.drawLine("综合评分：${input.monthlyInsights.overallScoreText}", bodyPaint)
        input.monthlyInsights.metrics.forEach { metric ->
            pageWriter.drawLine("${metric.title}：${metric.value}", bodyPaint, 12)
            // Items sit at indent 12 and their details at 24; a blank subtitle draws nothing
            // because drawLine skips blank text.
            pageWriter.drawLine(metric.subtitle, captionPaint, 24)
        }
        pageWriter.addSpacing(6)

        pageWriter.drawLine("二、近3个月趋势", sectionTitlePaint)
        input.monthlyInsights.trendSeries.forEach { series ->
            pageWriter.drawLine(series.title, bodyPaint, 12)
            // One line per month: value / benchmark, missing entries shown as 0
            input.monthlyInsights.monthLabels.forEachIndexed { index, month ->
                val value = series.values.getOrNull(index)?.roundToInt() ?: 0
                val benchmark = series.benchmarkValues.getOrNull(index)?.roundToInt() ?: 0
                // Month labels drive the loop. With three labels and two values, the third line
                // shows 0, and values past the last label are never printed; 72.6 rounds to 73.
                pageWriter.drawLine("$month：$value / $benchmark", captionPaint, 24)
            }
        }
        pageWriter.addSpacing(6)

        pageWriter.drawLine("三、风险预警", sectionTitlePaint)
        // An empty risk list still gets a placeholder line, so the section heading never stands
        // alone.
        if (input.monthlyInsights.risks.isEmpty()) {
            pageWriter.drawLine("本月无明显风险预警。", bodyPaint, 12)
        } else {
            input.monthlyInsights.risks.forEach { risk ->
                pageWriter.drawLine("• ${risk.title}", bodyPaint, 12)
                pageWriter.drawLine(risk.message, captionPaint, 24)
                pageWriter.drawLine("影响：${risk.impact}", captionPaint, 24)
                pageWriter.drawLine("建议：${risk.recommendation}", captionPaint, 24)
            }
        }
        pageWriter.addSpacing(6)

        pageWriter.drawLine("四、成长建议", sectionTitlePaint)
        if (!input.monthlyInsights.suggestionModeTitle.isNullOrBlank()) {
            // isNullOrBlank has already ruled out null, so orEmpty only satisfies the nullable
            // type.
            pageWriter.drawLine(input.monthlyInsights.suggestionModeTitle.orEmpty(), bodyPaint, 12)
        }
        if (!input.monthlyInsights.suggestionModeSubtitle.isNullOrBlank()) {
            pageWriter.drawLine(input.monthlyInsights.suggestionModeSubtitle.orEmpty(), captionPaint, 24)
        }

        // Suggestion cards win over fallback tips, and a fixed sentence is used only when both
        // lists are empty.
        if (input.monthlyInsights.suggestions.isNotEmpty()) {
            input.monthlyInsights.suggestions.forEach { card ->
                pageWriter.drawLine("• ${card.title}", bodyPaint, 12)
                pageWriter.drawLine(card.headlineText, captionPaint, 24)
                pageWriter.drawLine(card.reasonSummary, captionPaint, 24)
                // At most two evidence items per card are printed, at the deeper indent 28.
                card.evidence.take(2).forEach { evidence ->
                    pageWriter.drawLine("· $evidence", captionPaint, 28)
                }
                pageWriter.drawLine("建议任务：${card.taskTitle}", captionPaint, 24)
                pageWriter.drawLine("任务类别：${card.categoryTitle}", captionPaint, 24)
                pageWriter.drawLine("持续时间：${card.durationText}", captionPaint, 24)
                pageWriter.drawLine("预期效果：${card.expectedOutcome}", captionPaint, 24)
            }
        } else if (input.monthlyInsights.fallbackSuggestions.isNotEmpty()) {
            input.monthlyInsights.fallbackSuggestions.forEach { tip ->
                pageWriter.drawLine("• $tip", bodyPaint, 12)
            }
        } else {
            pageWriter.drawLine("继续保持当前节奏，本月整体表现稳定。", bodyPaint, 12)
        }

        // PdfDocument will not write while a page is still open, so this must run before writeTo.
        pageWriter.finish()

        val reportsDir = File(context.cacheDir, "reports").apply { mkdirs() }
        // The name comes from the millisecond clock, so two exports in the same millisecond write
        // to one file.
        val outputFile = File(reportsDir, "monthly-report-${System.currentTimeMillis()}.pdf")
        FileOutputStream(outputFile).use { output ->
            document.writeTo(output)
        }
        document.close()
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outputFile)
    }

    private fun textPaint(size: Float, isBold: Boolean = false, color: Int): TextPaint {
        return TextPaint().apply {
            textSize = size
            isAntiAlias = true
            this.color = color
            // Bold is derived from the paint's current typeface rather than a named font.
            if (isBold) typeface = Typeface.create(typeface, Typeface.BOLD)
        }
    }

    /**
     * A page is started during construction, so there is always exactly one open page and the
     * first drawLine has a canvas.
     */
    private class PdfWriter(
        private val document: PdfDocument
    ) {
        private var pageNumber = 0
        /**
         * pageNumber is declared above, so it is initialised before startPage increments it, and
         * the first page gets number 1.
         */
        private var page = startPage()
        private var canvas: Canvas = page.canvas
        private var cursorY = TOP_MARGIN

        fun addSpacing(height: Int) {
            // Spacing may push the cursor past the bottom; the next drawLine's ensureSpace then
            // moves to a new page.
            cursorY += height
        }

        fun drawLine(text: String, paint: TextPaint, indent: Int = 0) {
            if (text.isBlank()) return
            // For example, indent 24 leaves 595 - 28 - 28 - 24 = 515 units for wrapping.
            val availableWidth = PAGE_WIDTH - LEFT_MARGIN - RIGHT_MARGIN - indent
            val layout = buildLayout(text, paint, availableWidth)
            ensureSpace(layout.height)
            canvas.save()
            canvas.translate((LEFT_MARGIN + indent).toFloat(), cursorY.toFloat())
            layout.draw(canvas)
            canvas.restore()
            // Each block adds a fixed 4-unit gap below its wrapped height.
            cursorY += layout.height + 4
        }

        fun finish() {
            document.finishPage(page)
        }

        private fun ensureSpace(blockHeight: Int) {
            // At cursor 790, a 16-high block ends at 806 ≤ 808 and fits; a 20-high block ends at
            // 810 and forces a new page at the top margin.
            if (cursorY + blockHeight <= PAGE_HEIGHT - BOTTOM_MARGIN) return
            document.finishPage(page)
            page = startPage()
            canvas = page.canvas
            cursorY = TOP_MARGIN
        }

        private fun startPage(): PdfDocument.Page {
            pageNumber += 1
            val info = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            return document.startPage(info)
        }

        private fun buildLayout(text: String, paint: TextPaint, width: Int): StaticLayout {
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
        }
    }
}
