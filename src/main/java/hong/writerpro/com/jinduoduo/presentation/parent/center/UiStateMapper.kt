/*
 * Exposes the view model's mapState as a suspending function from family and local state to
 * ParentCenterUiState.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState

internal class UiStateMapper(
    private val model: ParentCenterViewModel
) : suspend (FamilyCloudState, ParentCenterLocalState) -> ParentCenterUiState {
    /**
     * Delegates unchanged; the mapper keeps no state.
     */
    override suspend operator fun invoke(
        familyState: FamilyCloudState,
        local: ParentCenterLocalState
    ): ParentCenterUiState = model.mapState(familyState, local)
}
