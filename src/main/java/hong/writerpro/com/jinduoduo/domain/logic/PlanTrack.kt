/*
 * Five plan tracks that each carry an id, a Chinese title and summary, and the growth dimensions
 * they feed. Title, summary and dimensions use exhaustive when expressions, so every new track
 * must supply all three.
 */
package hong.writerpro.com.jinduoduo.domain.logic

enum class PlanTrack {
    LEARNING,
    EXERCISE,
    CHORES,
    READING,
    SOCIAL;

    /**
     * This gives "learning", "exercise" and so on, which differs from GrowthDimension ids for
     * CHORES ("chores" vs "life") and SOCIAL ("social" vs "emotional").
     */
    val id: String
        get() = name.lowercase()

    val title: String
        get() = when (this) {
            LEARNING -> "学习计划"
            EXERCISE -> "运动计划"
            CHORES -> "家务计划"
            READING -> "阅读计划"
            SOCIAL -> "社交计划"
        }

    val summary: String
        get() = when (this) {
            LEARNING -> "重点建立学习节奏，提升复习与执行力。"
            EXERCISE -> "采用低门槛渐进式运动，降低抗拒感。"
            CHORES -> "通过生活任务强化责任感与自我管理。"
            READING -> "用稳定阅读任务提升理解与表达能力。"
            SOCIAL -> "强化表达感谢、协作与同理心等社交能力。"
        }

    /**
     * Each track maps to a single dimension, and a new list is built on every read. No track maps
     * to CREATIVITY.
     */
    val mappedDimensions: List<GrowthDimension>
        get() = when (this) {
            LEARNING -> listOf(GrowthDimension.LEARNING_ABILITY)
            EXERCISE -> listOf(GrowthDimension.EXERCISE_HEALTH)
            CHORES -> listOf(GrowthDimension.LIFE_SKILLS)
            READING -> listOf(GrowthDimension.READING_ABILITY)
            SOCIAL -> listOf(GrowthDimension.EMOTIONAL_CHARACTER)
        }
}
