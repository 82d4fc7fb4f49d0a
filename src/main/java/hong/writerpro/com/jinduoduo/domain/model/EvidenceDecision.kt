/*
 * Evidence outcome whose defaults make photos optional and disallow auto-approval without a photo.
 */
package hong.writerpro.com.jinduoduo.domain.model

data class EvidenceDecision(
    val requirement: EvidenceRequirement = EvidenceRequirement.OPTIONAL,
    val canAutoApproveWithoutPhoto: Boolean = false,
    val guidance: String = ""
)
