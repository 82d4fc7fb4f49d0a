/*
 * Draws the subscription summary block for the parent center: a gradient card showing the current
 * plan's name, a badge with its title, and either free-tier limit chips or the price. Every branch
 * is chosen from the single SubscriptionPlan passed in, so the same instance always renders one
 * consistent state. The card's colours come from the caller. The card holds no state of its own,
 * so the output changes only when a new instance with a different plan or colours is supplied.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan

/**
 * Implementing the composable function type lets an instance be passed anywhere a composable
 * content lambda is expected; calling it runs invoke.
 */
internal class SubscriptionPlanHeroContent(
    private val heroBackgroundColors: List<Color>,
    private val currentPlan: SubscriptionPlan,
    private val heroAccentColor: Color
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The gradient runs across all of heroBackgroundColors. Padding is applied after the
        // background, so the gradient fills the padded area too.
        Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(heroBackgroundColors))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1f gives this column all width left over after the right-hand column takes
            // its natural width, so long plan text cannot push the badge off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "目前套餐为",
                    style = MaterialTheme.typography.labelMedium,
                    color = heroAccentColor
                )
                // Only FREE gets the free label; MONTHLY and YEARLY both show the same
                // family-member label, and the badge and price tell them apart.
                Text(
                    text = if (currentPlan == SubscriptionPlan.FREE) "免费版" else "家庭会员",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End
            ) {
                // A 999.dp corner radius is larger than half of any chip height, so the ends are
                // fully rounded into a pill; the accent at 12% alpha keeps the tint faint.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = heroAccentColor.copy(alpha = 0.12f),
                    content = { PlanBadgeContent(currentPlan = currentPlan, accentColor = heroAccentColor) }
                )
                // Free users see their limits of one child and one challenge; paid plans see the
                // price instead.
                if (currentPlan == SubscriptionPlan.FREE) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        HeroFeatureChip(text = "1 个孩子", accentColor = heroAccentColor)
                        HeroFeatureChip(text = "1 个挑战", accentColor = heroAccentColor)
                    }
                } else {
                    Text(
                        text = currentPlan.subscriptionPriceText(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The line is clamped to one line with an ellipsis, so narrow screens truncate the
        // sentence rather than growing the card.
        Text(
            text = if (currentPlan == SubscriptionPlan.FREE) {
                "开通后可解锁多孩子、更多挑战和完整成长洞察。"
            } else {
                "当前已解锁多孩子、不限挑战和完整周报/月报。"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // This branch tests isPremium rather than comparing with FREE, so whether the chips appear
        // follows that property.
        if (currentPlan.isPremium) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                HeroFeatureChip(text = "多孩子", accentColor = heroAccentColor)
                HeroFeatureChip(text = "不限挑战", accentColor = heroAccentColor)
            }
        }
    }
    }
}

/**
 * The badge shows the plan's own title, unlike the headline above, which only distinguishes free
 * from paid.
 */
@Composable
private fun PlanBadgeContent(currentPlan: SubscriptionPlan, accentColor: Color) {
    Text(
        text = currentPlan.title,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = accentColor,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun HeroFeatureChip(text: String, accentColor: Color) {
    Surface(shape = RoundedCornerShape(999.dp), color = accentColor.copy(alpha = 0.12f)) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = accentColor
        )
    }
}

/**
 * The same prices as KidbankMembershipPaymentRepository charges.
 */
internal fun SubscriptionPlan.subscriptionPriceText(): String = when (this) {
    // The when has no else branch, so a new SubscriptionPlan value will not compile until it gets
    // a price here.
    SubscriptionPlan.FREE -> "免费"
    SubscriptionPlan.MONTHLY -> "¥19.9/月"
    SubscriptionPlan.YEARLY -> "¥169/年"
}
