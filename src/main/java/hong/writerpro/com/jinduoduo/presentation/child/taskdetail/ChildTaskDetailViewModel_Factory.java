/*
 * Builds ChildTaskDetailViewModel objects for Dagger from two providers. Each get() call takes a
 * SavedStateHandle and then a FamilyRepository from them. It passes both to newInstance, which
 * hands them to the constructor in the same order.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ChildTaskDetailViewModel_Factory implements Factory<ChildTaskDetailViewModel> {
  /**
   * Asked on every get() call, so each view model gets the handle the provider returns at that
   * moment, not one captured when the factory was built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Also read fresh on each get(), after the SavedStateHandle provider.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ChildTaskDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ChildTaskDetailViewModel get() {
    return newInstance(savedStateHandleProvider.get(), familyRepositoryProvider.get());
  }

  public static ChildTaskDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ChildTaskDetailViewModel_Factory(savedStateHandleProvider, familyRepositoryProvider);
  }

  /**
   * The parameters follow the constructor's order: handle first, then repository. This lets
   * callers that already hold both objects build the view model without providers.
   */
  public static ChildTaskDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      FamilyRepository familyRepository) {
    return new ChildTaskDetailViewModel(savedStateHandle, familyRepository);
  }
}
