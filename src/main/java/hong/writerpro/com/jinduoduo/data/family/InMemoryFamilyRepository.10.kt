package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.roundToCoins
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.TaskEvidenceRecord
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max

// Repository that keeps family data in memory.
// Its private helpers compute task progress, weekly plan figures,
// income totals, challenge limits, evidence records, PIN normalisation and child codes.
@Singleton
class InMemoryFamilyRepository @Inject constructor() : FamilyRepository {

    private val familyId = "family-demo"
    private var subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE
    private val parentAccessGrants = mutableMapOf<String, OffsetDateTime>()

    private val seedChildren: List<UserProfile> = listOf(
        UserProfile("child-demo", "澄澄", UserRole.CHILD, familyId, 28, 3, null, "KD-0001", "1234"),
        UserProfile("child-2", "朵朵", UserRole.CHILD, familyId, 18, 2, null, "KD-0002", "5678")
    )

    /**
     * Relative timestamps are computed from now once, when this singleton is constructed.
     */
    private val seedLedgers: Map<String, List<GrowthTask>> = mapOf(
        "child-demo" to listOf(
            GrowthTask(
                id = "mission-piano",
                childId = "child-demo",
                title = "完成钢琴练习并拍照上传",
                baseReward = 12.0,
                status = TaskStatus.ACTIVE,
                requiredCheckins = 4,
                approvedCheckins = 2,
                totalCheckins = 5,
                durationDays = 5,
                progressPercent = 0.4,
                acceptedAt = OffsetDateTime.now().minusDays(2).toString(),
                lastRecordSubmittedAt = OffsetDateTime.now().minusHours(3).toString(),
                lastRecordReviewedAt = OffsetDateTime.now().minusHours(1).toString(),
                lastApprovedRecordAt = OffsetDateTime.now().minusHours(1).toString(),
                lastRecordProof = "完成今晚练琴",
                lastRecordEstimatedGain = 6.0,
                createdAt = OffsetDateTime.now().minusDays(2).toString()
            ),
            GrowthTask(
                id = "mission-reading",
                childId = "child-demo",
                title = "每日阅读 20 分钟",
                baseReward = 8.0,
                status = TaskStatus.OFFERED,
                requiredCheckins = 1,
                durationDays = 4,
                progressPercent = 0.0,
                createdAt = OffsetDateTime.now().toString()
            ),
            GrowthTask(
                id = "mission-tidy-room",
                childId = "child-demo",
                title = "整理书桌并拍照归档",
                baseReward = 6.0,
                status = TaskStatus.PENDING,
                requiredCheckins = 1,
                durationDays = 3,
                progressPercent = 1.0,
                acceptedAt = OffsetDateTime.now().minusDays(1).toString(),
                submittedAt = OffsetDateTime.now().toString(),
                proofNote = "完成桌面整理",
                createdAt = OffsetDateTime.now().minusDays(1).toString()
            ),
            GrowthTask(
                id = "mission-task-1775385388801",
                childId = "child-demo",
                title = "我的任务",
                baseReward = 10.0,
                status = TaskStatus.ACTIVE,
                requiredCheckins = 3,
                totalCheckins = 4,
                durationDays = 3,
                progressPercent = 1.0,
                acceptedAt = "2026-04-05T08:56:28Z",
                lastRecordSubmittedAt = "2026-04-05T09:04:50Z",
                lastRecordReviewedAt = "2026-04-05T09:04:50Z",
                lastApprovedRecordAt = "2026-04-05T09:04:50Z",
                lastRecordProof = "1111",
                lastRecordEstimatedGain = 6.0,
                evidenceRecords = listOf(
                    TaskEvidenceRecord(
                        id = "task-1775385388801-record-1",
                        submittedAt = "2026-04-05T09:04:50Z",
                        reviewedAt = "2026-04-05T09:04:50Z",
                        note = "1111",
                        imageUrls = listOf(
                            "data:image/svg+xml;charset=UTF-8,%3Csvg xmlns%3D%22http%3A%2F%2Fwww.w3.org%2F2000%2Fsvg%22 width%3D%22640%22 height%3D%22480%22%3E%3Crect width%3D%22640%22 height%3D%22480%22 rx%3D%2232%22 fill%3D%22%23fff7ec%22%2F%3E%3Ctext x%3D%2250%25%22 y%3D%2246%25%22 fill%3D%22%23c26914%22 font-size%3D%2256%22 text-anchor%3D%22middle%22 font-family%3D%22PingFang SC, sans-serif%22%3E%E4%BB%BB%E5%8A%A1%E8%AF%81%E6%8D%AE%3C%2Ftext%3E%3Ctext x%3D%2250%25%22 y%3D%2261%25%22 fill%3D%22%23ad8a62%22 font-size%3D%2230%22 text-anchor%3D%22middle%22 font-family%3D%22PingFang SC, sans-serif%22%3E1775385410990%3C%2Ftext%3E%3C%2Fsvg%3E"
                        ),
                        count = 1,
                        estimatedGain = 6.0
                    )
                ),
                totalApprovedVolume = 6.0,
                lastRecordDifficultyCoefficient = 1.0,
                totalDifficultyExperience = 6.0,
                createdAt = "2026-04-05T08:39:36Z"
            ),
            GrowthTask(
                id = "mission-child-demo-20260405173610",
                childId = "child-demo",
                title = "阅读1页",
                baseReward = 1.0,
                status = TaskStatus.OFFERED,
                requiredCheckins = 1,
                durationDays = 1,
                progressPercent = 0.0,
                proofImageUrl = "",
                proofImageUrls = emptyList(),
                evidenceRecords = emptyList(),
                createdAt = "2026-04-05T09:36:11Z"
            ),
            GrowthTask(
                id = "mission-task-1775430484686",
                childId = "child-demo",
                title = "队列跑步",
                baseReward = 0.5,
                status = TaskStatus.PENDING,
                requiredCheckins = 1,
                durationDays = 3,
                progressPercent = 1.0,
                acceptedAt = "2026-04-05T21:27:58Z",
                submittedAt = "2026-04-05T21:28:00Z",
                totalCheckins = 1,
                proofImageUrl = "",
                proofImageUrls = emptyList(),
                proofNote = "11111",
                proofSubmittedAt = "2026-04-05T21:28:00Z",
                proofReviewedAt = null,
                missedDays = 0,
                  consecutiveMissedDays = 0,
                totalApprovedVolume = 0.5,
                lastRecordSubmittedAt = "2026-04-05T21:28:00Z",
                lastRecordReviewedAt = null,
                lastApprovedRecordAt = "2026-04-05T21:28:00Z",
                lastRecordProof = "11111",
                lastRecordEstimatedGain = 0.5,
                lastRecordDifficultyCoefficient = 1.0,
                evidenceRecords = emptyList(),
                settledCheckins = 0,
                pendingSettlementCheckins = 0,
                pendingSubmittedCheckins = 1,
                restartCount = 0,
                endedAt = null,
                endReason = null,
                restartEligibleAt = null,
                totalDifficultyExperience = 0.0,
                createdAt = "2026-04-05T21:27:50Z"
            )
        ),
        "child-2" to listOf(
            GrowthTask(
                id = "mission-review",
                childId = "child-2",
                title = "拍照上传错题归档",
                baseReward = 15.0,
                status = TaskStatus.OFFERED,
                requiredCheckins = 2,
                durationDays = 5,
                progressPercent = 0.0,
                createdAt = OffsetDateTime.now().minusHours(8).toString()
            ),
            GrowthTask(
                id = "mission-walk",
                childId = "child-2",
                title = "晚饭后散步 30 分钟",
                baseReward = 10.0,
                status = TaskStatus.ACTIVE,
                requiredCheckins = 3,
                approvedCheckins = 1,
                totalCheckins = 3,
                durationDays = 4,
                progressPercent = 0.33,
                acceptedAt = OffsetDateTime.now().minusDays(1).toString(),
                lastRecordSubmittedAt = OffsetDateTime.now().minusHours(8).toString(),
                lastRecordReviewedAt = OffsetDateTime.now().minusHours(5).toString(),
                lastApprovedRecordAt = OffsetDateTime.now().minusHours(5).toString(),
                lastRecordProof = "今晚散步完成",
                lastRecordEstimatedGain = 5.0,
                createdAt = OffsetDateTime.now().minusDays(1).toString()
            ),
            GrowthTask(
                id = "mission-water",
                childId = "child-2",
                title = "提交喝水打卡截图",
                baseReward = 5.0,
                status = TaskStatus.COMPLETED,
                requiredCheckins = 1,
                approvedCheckins = 1,
                totalCheckins = 1,
                durationDays = 3,
                progressPercent = 1.0,
                acceptedAt = OffsetDateTime.now().minusDays(2).toString(),
                submittedAt = OffsetDateTime.now().minusDays(2).plusHours(3).toString(),
                reviewedAt = OffsetDateTime.now().minusDays(2).plusHours(5).toString(),
                lastRecordSubmittedAt = OffsetDateTime.now().minusDays(2).plusHours(3).toString(),
                lastRecordReviewedAt = OffsetDateTime.now().minusDays(2).plusHours(5).toString(),
                lastApprovedRecordAt = OffsetDateTime.now().minusDays(2).plusHours(5).toString(),
                lastRecordProof = "今日补水",
                lastRecordEstimatedGain = 3.0,
                completedAt = OffsetDateTime.now().minusDays(1).toString(),
                createdAt = OffsetDateTime.now().minusDays(2).toString()
            )
        )
    )

    /**
     * Copies the seed lists so later edits never change seedChildren or seedLedgers themselves.
     */
    private var children = seedChildren.toMutableList()
    /**
     * Each child's list is copied into its own mutable list, keyed by child id.
     */
    private val taskLedgers = seedLedgers.mapValues { (_, tasks) -> tasks.toMutableList() }.toMutableMap()

    private fun completionRatio(tasks: List<GrowthTask>): Double {
        val today = LocalDate.now()
        val completedToday = tasks.count {
            // Counts tasks whose approved progress falls on today's local date.
            hasApprovedProgress(it) && progressReferenceDate(it)?.toLocalDate() == today
        }
        // The denominator leaves out OFFERED, ENDED and FAILED tasks. max(…, 1) avoids dividing by
        // zero; for example, 1 done today out of 4 counted tasks gives 0.25.
        val activeTasks = tasks.count { it.status != TaskStatus.OFFERED && it.status != TaskStatus.ENDED && it.status != TaskStatus.FAILED }
        return completedToday.toDouble() / max(activeTasks, 1)
    }

    private fun weeklyPlanSnapshot(tasks: List<GrowthTask>): Pair<Int, Int> {
        // previousOrSame keeps a Monday as its own week start. The window runs from Monday up to,
        // but not including, the next Monday.
        val weekStart = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weekEndExclusive = weekStart.plusDays(7)
        val plannedTasks = tasks.filter { task -> taskOverlapsWeek(task, weekStart, weekEndExclusive) }
        val completedCount = plannedTasks.count { task ->
            val completedDate = progressReferenceDate(task)?.toLocalDate() ?: return@count false
            hasApprovedProgress(task) && completedDate >= weekStart && completedDate < weekEndExclusive
        }.coerceAtMost(plannedTasks.size)
        return completedCount to plannedTasks.size
    }

    private fun taskOverlapsWeek(task: GrowthTask, weekStart: LocalDate, weekEndExclusive: LocalDate): Boolean {
        // The start comes from acceptedAt, falling back to createdAt. A task whose start cannot be
        // parsed is never planned for any week.
        val plannedStart = DateTimeUtils.parse(task.acceptedAt ?: task.createdAt)?.toLocalDate() ?: return false
        // durationDays counts the start day itself, so 3 days starting Monday end Wednesday. A
        // duration of 0 or less ends on the start day.
        val plannedEnd = plannedStart.plusDays(max(task.durationDays - 1, 0).toLong())
        // A completion or end date replaces the planned end, whether it is earlier or later.
        val effectiveEnd = DateTimeUtils.parse(task.completedAt ?: task.endedAt)?.toLocalDate() ?: plannedEnd
        // Overlap means the task starts before the window closes and ends on or after its first
        // day.
        return plannedStart < weekEndExclusive && !effectiveEnd.isBefore(weekStart)
    }

    private fun monthIncome(transactions: List<CoinTransaction>): Double {
        val currentMonth = YearMonth.now()
        val income = transactions
            .filter { it.amount > 0 }
            .filter {
                // Only positive amounts dated in the current calendar month are kept. A date that
                // cannot be parsed yields null, and == true turns that into exclusion.
                DateTimeUtils.parse(it.createdAt)?.toLocalDate()?.let { date -> YearMonth.from(date) == currentMonth } == true
            }
            .sumOf { it.amount }
        return roundToCoins(income)
    }

    private fun hasApprovedProgress(task: GrowthTask): Boolean {
        // A task counts as progressed once it is COMPLETED or has at least one approved check-in,
        // whatever its other fields say.
        return task.status == TaskStatus.COMPLETED || task.approvedCheckins > 0
    }

    private fun progressReferenceDate(task: GrowthTask): OffsetDateTime? {
        // Priority order is lastApprovedRecordAt, then completedAt, then lastRecordReviewedAt or
        // createdAt. The last pair is used only when a check-in was approved. Unparseable values
        // are skipped, and the first one that parses wins.
        return listOfNotNull(
            DateTimeUtils.parse(task.lastApprovedRecordAt),
            DateTimeUtils.parse(task.completedAt),
            if (task.approvedCheckins > 0) {
                DateTimeUtils.parse(task.lastRecordReviewedAt) ?: DateTimeUtils.parse(task.createdAt)
            } else {
                null
            }
        ).firstOrNull()
    }

    private fun canPublishMoreChallenges(): Boolean {
        val activeCount = taskLedgers.values
            .flatten()
            .count { task ->
                task.status in setOf(
                    TaskStatus.OFFERED,
                    TaskStatus.ACTIVE,
                    TaskStatus.PENDING,
                    TaskStatus.PENDING_SETTLEMENT
                )
            }
        // The count covers every child's ledger, not one child. Reaching the plan's limit exactly
        // already blocks further challenges.
        return activeCount < subscriptionPlan.concurrentChallengeLimit
    }

    private fun hasDuplicateActiveTask(title: String, childId: String): Boolean {
        // Only the stored title is trimmed. The given title is compared as passed, so callers
        // should trim it first.
        return taskLedgers[childId].orEmpty().any {
            it.status in setOf(
                TaskStatus.OFFERED,
                TaskStatus.ACTIVE,
                TaskStatus.PENDING,
                TaskStatus.PENDING_SETTLEMENT
            ) && it.title.trim() == title
        }
    }

    private fun sanitizeProofImageUrl(url: String?): String? {
        val value = url?.trim().orEmpty()
        if (value.isBlank()) return null
        return if (value.startsWith("seed://") || value.startsWith("local://")) null else value
    }

    private fun sanitizeProofImageUrls(urls: List<String>, fallbackUrl: String? = null): List<String> {
        // distinct keeps the first occurrence of each URL, so the original order is preserved.
        val sanitized = urls.mapNotNull(::sanitizeProofImageUrl).distinct()
        // The single fallback URL is used only when the list yields nothing after sanitising.
        return sanitized.ifEmpty {
            listOfNotNull(sanitizeProofImageUrl(fallbackUrl))
        }
    }

    private fun sanitizeEvidenceRecords(records: List<TaskEvidenceRecord>): List<TaskEvidenceRecord> {
        return records.mapNotNull { record ->
            val sanitizedImageUrls = record.allImageUrls
                .mapNotNull(::sanitizeProofImageUrl)
                .distinct()
            val sanitizedNote = record.note?.trim()?.takeIf { it.isNotBlank() }
            // A record is dropped only when it has no usable image, no note and no recorded
            // check-ins. Kept records always carry a count of at least 1.
            if (sanitizedImageUrls.isEmpty() && sanitizedNote == null && record.recordedCheckins <= 0) {
                null
            } else {
                record.copy(
                    note = sanitizedNote,
                    imageUrls = sanitizedImageUrls,
                    count = maxOf(record.recordedCheckins, 1)
                )
            }
        }
    }

    private fun buildEvidenceRecord(task: GrowthTask, reviewedAt: String?): TaskEvidenceRecord? {
        val imageUrls = sanitizeProofImageUrls(task.proofImageUrls, task.proofImageUrl)
        val note = task.proofNote?.trim()?.takeIf { it.isNotBlank() }
        // Never below 1, so every built record counts at least one check-in even when nothing is
        // pending.
        val recordedCheckins = task.pendingSubmittedCheckins.coerceAtLeast(1)
        val estimatedGain = task.lastRecordEstimatedGain?.takeIf { it > 0 }
        if (imageUrls.isEmpty() && note == null && recordedCheckins <= 0) return null
        return TaskEvidenceRecord(
            submittedAt = task.lastRecordSubmittedAt ?: task.submittedAt,
            reviewedAt = reviewedAt,
            note = note,
            imageUrls = imageUrls,
            count = recordedCheckins,
            estimatedGain = estimatedGain
        )
    }

    private fun normalizeChildPin(pin: String): String? {
        // Non-digits are dropped and the first four digits are kept, so "12-34" becomes "1234" and
        // "123456" becomes "1234". Fewer than four digits, as in "123", returns null.
        val digits = pin.filter { it.isDigit() }.take(4)
        return digits.takeIf { it.length == 4 }
    }

    private fun normalizeParentAccessPin(pin: String): String {
        // Unlike the child PIN, no length is enforced here, so the result may be shorter than four
        // digits or empty.
        return pin.filter { it.isDigit() }.take(4)
    }

    private fun hashParentAccessPin(pin: String): String {
        // Produces 64 lowercase hex characters, two per digest byte.
        return MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun nextChildCode(offset: Int = 0): String {
        // Takes the highest numeric suffix after the last '-', ignoring codes without one, then
        // adds offset + 1. With KD-0001 and KD-0002 it gives KD-0003, or KD-0004 for offset 1.
        // With no children it gives KD-0001. Past 9999 the number grows to five digits, since
        // padStart never truncates.
        val next = (children.mapNotNull { it.childCode?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0) + offset + 1
        return "KD-${next.toString().padStart(4, '0')}"
    }

    private fun fallbackChildId(excluding: String?): String? {
        // Picks the child with the highest xp, then the lowest childCode, then the lowest id.
        // thenBy sorts null codes first. Returns null when no other child exists.
        return children
            .filterNot { it.id == excluding }
            .sortedWith(
                compareByDescending<UserProfile> { it.xp }
                    .thenBy { it.childCode }
                    .thenBy { it.id }
            )
            .firstOrNull()
            ?.id
    }

    private fun resolveLevel(xp: Int): Int {
        var level = 1
        // The level rises while xp meets the next level's requirement, and never passes 50.
        while (level < 50 && xp >= FinanceEngine.xpRequired(level + 1)) {
            level += 1
        }
        return level
    }

}
