/*
 * Drives a parent PIN gate by merging the repository's family state with a local message flow into
 * one uiState. verify checks a PIN through the repository and then sets or clears the message, and
 * clearMessage also clears it. Each message change re-emits uiState through combine.
 */
package hong.writerpro.com.jinduoduo.presentation.child

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@HiltViewModel
class ParentAccessGateViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {
    private val localState = MutableStateFlow(ParentAccessGateLocalState())

    /**
     * The gate is enabled only if protection is on and a non-blank PIN hash is stored, so
     * protection with a blank hash leaves it disabled.
     */
    val uiState: StateFlow<ParentAccessGateUiState> = combine(
        familyRepository.familyState,
        localState
    ) { familyState, local ->
        ParentAccessGateUiState(
            enabled = familyState.parentAccessProtectionEnabled && !familyState.parentAccessPinHash.isNullOrBlank(),
            message = local.message
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentAccessGateUiState())

    fun clearMessage() {
        localState.update { it.copy(message = null) }
    }

    fun verify(pin: String): Boolean {
        return if (familyRepository.verifyParentAccess(pin)) {
            localState.update { it.copy(message = null) }
            true
        } else {
            localState.update { it.copy(message = "PIN 不正确，请重试") }
            false
        }
    }
}
