package hong.writerpro.com.jinduoduo.data.family

import com.google.gson.Gson
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class InMemoryFamilyRepository @Inject constructor(
    private val cloudRepository: FamilyCloudRepository,
    private val gson: Gson,
    private val syncScope: CoroutineScope
) : FamilyRepository {
    private var children = emptyList<UserProfile>()

    private val tasksByChild = mutableMapOf<String, List<GrowthTask>>()

    private val transactionsByChild = mutableMapOf<String, List<CoinTransaction>>()

    private var currentChildId: String = ""
    /**
     * This runs during construction, so it sees only the properties declared above it; updatedAt
     * and the cloud fields are not yet set here.
     */
    private val _familyState = MutableStateFlow(buildFamilyState())

    private var updatedAt: String = DateTimeUtils.nowIso()

    private var syncJob: Job? = null
    private var pollJob: Job? = null
    private var boundFamilyCode: String? = null
    private var hasBootstrappedCloud = false
    private var isApplyingRemoteState = false

    private fun isPlaceholderChild(child: UserProfile): Boolean {
        return child.name.isBlank() && child.childCode.isNullOrBlank() && child.childPin.isNullOrBlank()
    }

    private fun currentTasks(): List<GrowthTask> = tasksByChild[currentChildId].orEmpty()

    private fun childTasks(childId: String): List<GrowthTask> = tasksByChild[childId].orEmpty()

    private fun childTransactions(childId: String): List<CoinTransaction> = transactionsByChild[childId].orEmpty()

    private fun publishState(now: String = DateTimeUtils.nowIso(), syncToCloud: Boolean = true) {
        updatedAt = now
        _familyState.value = buildFamilyState()
        persistLocalSnapshot(now)
        if (syncToCloud) {
            scheduleCloudSync()
        }
    }

    private fun scheduleCloudSync() {
        val familyCode = boundFamilyCode
        if (!cloudRepository.isEnabled() || familyCode.isNullOrBlank() || !hasBootstrappedCloud || isApplyingRemoteState) return
        syncJob?.cancel()
        // Debounce: a newer change cancels this job before the save starts.
        syncJob = syncScope.launch {
            delay(250)
            // A failed save is dropped; only a later change schedules another.
            runCatching {
                // The snapshot is taken after the delay, so it holds the latest state rather than
                // the one that scheduled the job.
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(updatedAt))
            }
        }
    }

    private suspend fun persistFamilyStateImmediately(
        snapshotUpdatedAt: String = updatedAt
    ) {
        val familyCode = boundFamilyCode
        if (!cloudRepository.isEnabled() || familyCode.isNullOrBlank() || !hasBootstrappedCloud || isApplyingRemoteState) return
        // The pending debounced save is cancelled because this save already covers the current
        // state.
        syncJob?.cancel()
        runCatching {
            cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(snapshotUpdatedAt))
        }
    }

    private fun persistLocalSnapshot(
        snapshotUpdatedAt: String = updatedAt
    ) {
        // Nothing is written when the family code does not normalize to a value.
        val file = localSnapshotFile(boundFamilyCode) ?: return
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(gson.toJson(cloudStateSnapshot(snapshotUpdatedAt)), Charsets.UTF_8)
        }
    }

    private fun loadLocalSnapshot(familyCode: String?): FamilyCloudState? {
        val file = localSnapshotFile(familyCode) ?: return null
        if (!file.exists()) {
            return null
        }
        // A malformed file is treated the same as a missing one.
        return runCatching {
            gson.fromJson(file.readText(Charsets.UTF_8), FamilyCloudState::class.java)
        }.getOrNull()
    }

    private fun localSnapshotFile(familyCode: String?): File? {
        val normalizedFamilyCode = cloudRepository.normalizeFamilyCode(familyCode) ?: return null
        return File(getLocalSnapshotDir(), "family-$normalizedFamilyCode.json")
    }

    private fun startCloudPolling(familyCode: String) {
        if (!cloudRepository.isEnabled()) return
        pollJob?.cancel()
        pollJob = syncScope.launch {
            while (true) {
                // The delay comes first, so the first check runs after five seconds. A failed or
                // null load skips just that round.
                delay(5000)
                val remoteState = runCatching {
                    cloudRepository.loadFamilyState(familyCode)
                }.getOrNull() ?: continue
                // Only a strictly newer remote state is applied; an equal timestamp leaves local
                // changes in place.
                if (isRemoteStateNewer(remoteState.updatedAt, updatedAt)) {
                    applyRemoteState(remoteState)
                    applySessionChildSelection()
                    // Publishing with the remote timestamp and without a cloud sync keeps the
                    // pulled state from being saved back, and makes the next poll of the same
                    // state not count as newer.
                    publishState(remoteState.updatedAt, syncToCloud = false)
                }
            }
        }
    }

    // Falls back to plain string comparison when the remote timestamp can't be parsed.
    private fun isRemoteStateNewer(remoteUpdatedAt: String, localUpdatedAt: String): Boolean {
        val remote = DateTimeUtils.parse(remoteUpdatedAt) ?: return remoteUpdatedAt > localUpdatedAt
        // An unreadable local timestamp always lets the remote state win.
        val local = DateTimeUtils.parse(localUpdatedAt) ?: return true
        return remote.isAfter(local)
    }

    /**
     * If no child matches currentChildId, the list is left unchanged.
     */
    private fun updateCurrentChild(transform: (UserProfile) -> UserProfile) {
        children = children.map { child ->
            if (child.id == currentChildId) transform(child) else child
        }
    }

    private fun setCurrentTasks(tasks: List<GrowthTask>) {
        tasksByChild[currentChildId] = tasks
    }

    private fun replaceCurrentTask(taskId: String, transform: (GrowthTask) -> GrowthTask) {
        setCurrentTasks(currentTasks().map { task -> if (task.id == taskId) transform(task) else task })
    }

    private fun prependCurrentTransaction(transaction: CoinTransaction) {
        // Newest transactions are kept first.
        transactionsByChild[currentChildId] = listOf(transaction) + transactionsByChild[currentChildId].orEmpty()
    }
}
