/*
 * Wraps the app session stream and turns each AppSessionSnapshot into a SessionBindingSnapshot.
 * The family code is normalized by the repository's cloudRepository, and the child code is trimmed
 * and uppercased with Locale.ROOT, with blank codes turned into null. Role, plan and the parent
 * flag are copied as they are.
 */
package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.AppSessionSnapshot

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps app session snapshots to normalized session bindings.
internal class SessionBindingFlow(
    private val source: Flow<AppSessionSnapshot>,
    private val repository: InMemoryFamilyRepository
) : Flow<SessionBindingSnapshot> {
    override suspend fun collect(collector: FlowCollector<SessionBindingSnapshot>) {
        // Each value is emitted before the next one is taken, so a slow collector holds up the
        // session stream.
        source.collect { snapshot ->
            collector.emit(
                SessionBindingSnapshot(
                    currentRole = snapshot.currentRole,
                    familyCode = repository.cloudRepository.normalizeFamilyCode(snapshot.familyCode),
                    childCode = snapshot.childCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
                    subscriptionPlan = snapshot.subscriptionPlan,
                    parentAuthenticated = snapshot.parentAuthenticated
                )
            )
        }
    }
}
