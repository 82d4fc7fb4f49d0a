/*
 * Six growth dimensions, each with a lowercase string id and a TaskCategory. Both come from
 * exhaustive when expressions, so a new constant must be given both before the code compiles.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

enum class GrowthDimension {
    LEARNING_ABILITY,
    READING_ABILITY,
    EXERCISE_HEALTH,
    LIFE_SKILLS,
    EMOTIONAL_CHARACTER,
    CREATIVITY;

    /**
     * These ids do not always match the constant names, for example "life" and "emotional".
     */
    val id: String
        get() = when (this) {
            LEARNING_ABILITY -> "learning"
            READING_ABILITY -> "reading"
            EXERCISE_HEALTH -> "exercise"
            LIFE_SKILLS -> "life"
            EMOTIONAL_CHARACTER -> "emotional"
            CREATIVITY -> "creativity"
        }

    /**
     * Each dimension maps to exactly one category, and no two dimensions share one.
     */
    val category: TaskCategory
        get() = when (this) {
            LEARNING_ABILITY -> TaskCategory.STUDY
            READING_ABILITY -> TaskCategory.READING
            EXERCISE_HEALTH -> TaskCategory.EXERCISE
            LIFE_SKILLS -> TaskCategory.CHORES
            EMOTIONAL_CHARACTER -> TaskCategory.SOCIAL
            CREATIVITY -> TaskCategory.CREATIVITY
        }
}
