/*
 * Holds a title and value pair of display strings.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

internal data class SubscriptionFeatureItem(
    val title: String,
    val value: String
)
