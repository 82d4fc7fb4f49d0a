/*
 * Sorts risk alerts by descending severity because b is compared against a, so a null severity
 * lands last.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal class RiskAlertSeverityComparator : Comparator<RiskAlertSnapshot> {
    override fun compare(a: RiskAlertSnapshot, b: RiskAlertSnapshot): Int {
        return compareValues(b.severity, a.severity)
    }
}
