/*
 * Four coaching goals, each returning a fixed Chinese display title from an exhaustive when.
 */
package hong.writerpro.com.jinduoduo.domain.logic

enum class CoachGoal {
    HABIT,
    FOCUS,
    CONFIDENCE,
    BALANCE;

    val title: String
        get() = when (this) {
            HABIT -> "先养成习惯"
            FOCUS -> "提升学习专注"
            CONFIDENCE -> "提升自信与社交"
            BALANCE -> "学习与生活平衡"
        }
}
