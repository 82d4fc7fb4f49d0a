/*
 * Each emitted SessionBindingSnapshot suspends in applySessionBinding until it finishes, so
 * bindings are applied one at a time.
 */
package hong.writerpro.com.jinduoduo.data.family

import kotlinx.coroutines.flow.FlowCollector

// Forwards each session binding to the repository.
internal class SessionBindingCollector(
    private val repository: InMemoryFamilyRepository
) : FlowCollector<SessionBindingSnapshot> {
    override suspend fun emit(value: SessionBindingSnapshot) {
        repository.applySessionBinding(value)
    }
}
