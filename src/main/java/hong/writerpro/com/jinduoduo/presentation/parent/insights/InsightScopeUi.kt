/*
 * Defines exactly two insight scopes, weekly and monthly, and gives each a fixed title string.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

enum class InsightScopeUi(val title: String) {
    WEEKLY("周洞察"),
    MONTHLY("月洞察")
}
