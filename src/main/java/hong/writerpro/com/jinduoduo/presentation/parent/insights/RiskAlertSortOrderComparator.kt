/*
 * Adds a tie-breaker to another risk alert comparator: when that comparator reports equality,
 * alerts are ordered by the view model's riskSortOrder for their type.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal class RiskAlertSortOrderComparator(
    private val previous: Comparator<RiskAlertSnapshot>,
    private val viewModel: ParentInsightsViewModel,
) : Comparator<RiskAlertSnapshot> {
    override fun compare(a: RiskAlertSnapshot, b: RiskAlertSnapshot): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            // For example, two alerts of equal severity fall back to ascending riskSortOrder
            // values.
            previousCompare =
                compareValues(viewModel.riskSortOrder(a.type), viewModel.riskSortOrder(b.type))
        }
        return previousCompare
    }
}
