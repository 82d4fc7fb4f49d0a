/*
 * Screen state for the PIN gate, which defaults to disabled with no message.
 */
package hong.writerpro.com.jinduoduo.presentation.child

data class ParentAccessGateUiState(
    val enabled: Boolean = false,
    val message: String? = null
)
