/*
 * Wraps ParentInsightsViewModel.mapState as a suspend function value over family cloud state and
 * local state, so it can be passed wherever such a two-argument function is expected.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState

internal class UiStateMapStateFunction(
    private val viewModel: ParentInsightsViewModel,
) : suspend (FamilyCloudState, ParentInsightsLocalState) -> ParentInsightsUiState {
    override suspend fun invoke(familyState: FamilyCloudState, localState: ParentInsightsLocalState): ParentInsightsUiState {
        return viewModel.mapState(familyState, localState)
    }
}
