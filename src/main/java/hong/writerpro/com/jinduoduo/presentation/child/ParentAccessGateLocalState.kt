/*
 * Holds the gate's own message, kept apart from repository-driven state.
 */
package hong.writerpro.com.jinduoduo.presentation.child

internal data class ParentAccessGateLocalState(
    val message: String? = null
)
