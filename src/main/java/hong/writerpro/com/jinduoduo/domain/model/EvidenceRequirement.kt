/*
 * Levels of photo evidence a check-in may need, each mapped to a display label.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class EvidenceRequirement {
    REQUIRED,
    RECOMMENDED,
    OPTIONAL;

    val title: String
        get() = when (this) {
            REQUIRED -> "需上传照片"
            RECOMMENDED -> "建议上传照片"
            OPTIONAL -> "照片可选"
        }
}
