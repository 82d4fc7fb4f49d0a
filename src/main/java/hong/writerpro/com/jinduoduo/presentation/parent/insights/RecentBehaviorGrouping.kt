/*
 * Lets Kotlin grouping operations such as eachCount or fold bucket growth tasks by category; each
 * operation asks for a fresh iterator over the source.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.GrowthTask

internal class RecentBehaviorGrouping(private val source: Iterable<GrowthTask>) : Grouping<GrowthTask, Any?> {
    override fun sourceIterator(): Iterator<GrowthTask> = source.iterator()
    override fun keyOf(element: GrowthTask): Any? = element.category
}
