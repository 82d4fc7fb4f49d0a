/*
 * Runs a suspending action and puts its returned text, or its error text, into localState.message.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import kotlinx.coroutines.flow.update

internal suspend fun ParentCenterViewModel.launchActionBody(
    block: suspend () -> String
) {
    // An error with a null message falls back to a fixed text.
    runCatching { block() }
        .onSuccess { message ->
            localState.update { it.copy(message = message) }
        }
        .onFailure { error ->
            localState.update { it.copy(message = error.message ?: "操作失败") }
        }
}
