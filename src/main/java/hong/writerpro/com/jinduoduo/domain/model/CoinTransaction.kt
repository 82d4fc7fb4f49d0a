/*
 * One coin movement with title, amount and type; id defaults to a fresh random UUID.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID

data class CoinTransaction(
    val id: String = UUID.randomUUID().toString(),
    val childId: String? = null,
    val title: String,
    val amount: Double,
    val type: TransactionType,
    val createdAt: String? = null
)
