/*
 * Kinds of reward a RewardItem can belong to.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class RewardCategory {
    REAL,
    PRIVILEGE,
    VIRTUAL
}
