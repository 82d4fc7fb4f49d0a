/*
 * Classifies a transaction as income, spending or refund.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class TransactionType {
    INCOME,
    SPENDING,
    REFUND,
}
