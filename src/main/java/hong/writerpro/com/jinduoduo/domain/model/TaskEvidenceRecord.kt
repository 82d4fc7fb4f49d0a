/*
 * Stores one evidence submission for a task; each instance gets a random UUID id unless one is
 * given.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID

data class TaskEvidenceRecord(
    val id: String = UUID.randomUUID().toString(),
    val submittedAt: String? = null,
    val approvedAt: String? = null,
    val note: String? = null,
    val imageUrls: List<String> = emptyList(),
    val recordedCheckins: Int = 1,
    val estimatedGain: Double? = null,
) {
    /**
     * Trims, drops blanks and de-duplicates in order: [" a", " ", "a"] yields ["a"].
     */
    val allImageUrls: List<String>
        get() = imageUrls
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
}
