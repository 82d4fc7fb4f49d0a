/*
 * Paid tiers unlock premium, AI and reports and lift the child and challenge limits; companion
 * functions turn stored or backend strings into a tier, falling back to FREE.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class SubscriptionPlan {
    FREE,
    MONTHLY,
    YEARLY;

    val isPremium: Boolean
        get() = this != FREE

    val includesAi: Boolean
        get() = this != FREE

    val includesReports: Boolean
        get() = this != FREE

    /**
     * Int.MAX_VALUE serves as no limit for paid plans; FREE allows one.
     */
    val childLimit: Int
        get() = when (this) {
            FREE -> 1
            MONTHLY, YEARLY -> Int.MAX_VALUE
        }

    val concurrentChallengeLimit: Int
        get() = when (this) {
            FREE -> 1
            MONTHLY, YEARLY -> Int.MAX_VALUE
        }

    val title: String
        get() = when (this) {
            FREE -> "免费版"
            MONTHLY -> "月度会员"
            YEARLY -> "年度会员"
        }

    companion object {
        fun fromName(raw: String?): SubscriptionPlan {
            // Exact, case-sensitive match on the enum name; null or unknown input gives FREE.
            return entries.find { it.name == raw } ?: FREE
        }

        fun fromBackend(backendPlan: String?, planTier: String?): SubscriptionPlan {
            // A recognised plan string wins, e.g. " Annual " becomes "annual" and maps to YEARLY.
            val normalizedPlan = backendPlan.orEmpty().trim().lowercase()
            return when (normalizedPlan) {
                "monthly", "month" -> MONTHLY
                "annual", "yearly", "year" -> YEARLY
                "free" -> FREE
                else -> {
                    // A missing or unknown plan falls back to the tier: "member" in any case gives
                    // YEARLY.
                    val normalizedTier = planTier.orEmpty().trim().uppercase()
                    if (normalizedTier == "MEMBER") YEARLY else FREE
                }
            }
        }
    }
}
