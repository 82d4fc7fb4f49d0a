/*
 * Lists the three sheet kinds: service agreement, privacy policy and batch add.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

enum class ParentCenterSheetKind {
    SERVICE_AGREEMENT,
    PRIVACY_POLICY,
    BATCH_ADD
}
