/*
 * Decides how much photo evidence a task needs, and whether it already has a record for a given
 * day. The photo rules are checked in a fixed order: a required keyword in the title wins, then
 * reading or vocabulary tasks, where the credit score can waive the photo, then chores and
 * exercise, then a default. Both functions read only their arguments.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceDecision
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

/**
 * 金多多任务规则引擎 <br>
 * 1. 动态判定各任务项是否必须拍照 <br>
 * 2. 结合孩子信用分实现免照通过 <br>
 * 3. 统一解析任务日记录的当日判定口径 <br>
 */
object TaskRules {

    /**
     * 规则一：根据任务标题语义与类别动态规划拍照凭证
     */
    fun evidenceDecision(task: GrowthTask, creditScore: Int): EvidenceDecision {
        val title = task.title
        // 必须项：明确含有拍照关键词的任务必须拍照
        val requiredKeywords = listOf("需拍照", "拍照上传", "上传照片", "照片证明", "photo", "image", "proof")
        // The first matching rule wins, so a title containing both "proof" and "read" is REQUIRED,
        // never OPTIONAL. Matching is a case-insensitive substring test.
        if (requiredKeywords.any { title.contains(it, ignoreCase = true) }) {
            return EvidenceDecision(
                requirement = EvidenceRequirement.REQUIRED,
                canAutoApproveWithoutPhoto = false,
                guidance = "该任务需上传照片作为证明。"
            )
        }
        
        // 可选项：阅读类或含词汇、朗读等关键词的任务；孩子信用分达到 90 时免照通过
        val optionalKeywords = listOf("背单词", "单词", "词汇", "朗读", "听写", "word", "vocabulary", "read")
        // A title such as "每天背10个单词" matches "单词" and becomes optional even when its category is
        // not READING.
        val isOptionalTask = task.category == TaskCategory.READING || optionalKeywords.any { title.contains(it, ignoreCase = true) }
        if (isOptionalTask) {
            // The threshold is inclusive: a score of 90 auto-approves and 89 does not.
            val hasHighCredit = creditScore >= 90
            return EvidenceDecision(
                requirement = EvidenceRequirement.OPTIONAL,
                canAutoApproveWithoutPhoto = hasHighCredit,
                guidance = if (hasHighCredit) {
                    "当前信用较高，可无照片自动通过。"
                } else {
                    "本任务照片可选，但建议补充凭证。"
                }
            )
        }
        
        // 推荐项：运动、家务类任务建议附照片，便于家长确认
        if (task.category == TaskCategory.CHORES || task.category == TaskCategory.EXERCISE) {
            return EvidenceDecision(
                requirement = EvidenceRequirement.RECOMMENDED,
                canAutoApproveWithoutPhoto = false,
                guidance = "建议附上照片，便于家长快速确认。"
            )
        }
        
        // The fallback has the same requirement as the chores and exercise case; only the guidance
        // text differs.
        return EvidenceDecision(
            requirement = EvidenceRequirement.RECOMMENDED,
            canAutoApproveWithoutPhoto = false,
            guidance = "建议附上照片，提升审核效率。"
        )
    }

    /**
     * 规则二：检查当前任务今日是否已提交过记录（被驳回的记录不计）
     */
    fun hasRecordedTaskToday(task: GrowthTask, referenceDate: String = DateTimeUtils.nowIso()): Boolean {
        // A rejected last record always counts as not recorded, whatever its timestamps, so the
        // child can submit again the same day.
        if (task.lastRecordStatus == CheckinRecordStatus.REJECTED) {
            return false
        }
        // A match on any one of the three timestamps is enough; the default reference date is
        // taken anew on each call.
        return DateTimeUtils.isSameDay(task.lastRecordSubmittedAt, referenceDate) ||
            DateTimeUtils.isSameDay(task.lastRecordReviewedAt, referenceDate) ||
            DateTimeUtils.isSameDay(task.submittedAt, referenceDate)
    }
}
