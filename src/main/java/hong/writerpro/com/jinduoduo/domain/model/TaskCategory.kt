/*
 * Lists task categories, each mapped to a Chinese display title through an exhaustive when, so any
 * new constant needs a title.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class TaskCategory {
    STUDY,
    READING,
    EXERCISE,
    CHORES,
    CHARACTER,
    SOCIAL,
    CREATIVITY;

    val title: String
        get() = when (this) {
            STUDY -> "学习"
            READING -> "阅读"
            EXERCISE -> "运动"
            CHORES -> "家务"
            CHARACTER -> "品格"
            SOCIAL -> "社交"
            CREATIVITY -> "创造力"
        }
}
