/*
 * Holds one account's title and amount as preformatted display strings.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

data class ChildHomeAccountUiState(
    val title: String,
    val amount: String
)
