/*
 * Five coaching preference styles, each giving a fixed Chinese display title.
 */
package hong.writerpro.com.jinduoduo.domain.logic

enum class CoachPreferenceStyle {
    PLAYFUL_CHALLENGE,
    STEADY_ROUTINE,
    INDEPENDENT_EXPLORER,
    ENCOURAGEMENT_DRIVEN,
    BALANCED;

    /**
     * The when has no else branch, so any new constant must get its own title to compile.
     */
    val title: String
        get() = when (this) {
            PLAYFUL_CHALLENGE -> "偏游戏挑战"
            STEADY_ROUTINE -> "偏稳定打卡"
            INDEPENDENT_EXPLORER -> "偏自主探索"
            ENCOURAGEMENT_DRIVEN -> "偏外部鼓励"
            BALANCED -> "均衡型"
        }
}
