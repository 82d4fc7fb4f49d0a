/*
 * Defines the two user roles, each with a Chinese title.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class UserRole {
    PARENT,
    CHILD;

    val title: String
        get() = when (this) {
            PARENT -> "家长"
            CHILD -> "孩子"
        }

    companion object {
        /**
         * Null or unmatched names, including a different letter case, fall back to PARENT.
         */
        fun fromName(raw: String?): UserRole = entries.firstOrNull { it.name == raw } ?: PARENT
    }
}
