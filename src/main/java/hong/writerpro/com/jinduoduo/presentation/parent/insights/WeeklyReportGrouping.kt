/*
 * Buckets growth tasks by category for Kotlin Grouping operations; sourceIterator is called again
 * for each operation, so the source must be re-iterable.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.GrowthTask

internal class WeeklyReportGrouping(private val source: Iterable<GrowthTask>) : Grouping<GrowthTask, Any?> {
    override fun sourceIterator(): Iterator<GrowthTask> = source.iterator()
    override fun keyOf(element: GrowthTask): Any? = element.category
}
