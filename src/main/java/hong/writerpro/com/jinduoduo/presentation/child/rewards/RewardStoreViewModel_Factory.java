/*
 * Builds RewardStoreViewModel objects for Dagger. A FamilyRepository provider is held. Each get()
 * call fetches a repository from it and passes that repository through newInstance to the
 * constructor.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class RewardStoreViewModel_Factory implements Factory<RewardStoreViewModel> {
  /**
   * This provider is used on every get() call, not once when the factory is built. Each view model
   * gets whatever repository it returns then.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public RewardStoreViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public RewardStoreViewModel get() {
    return newInstance(familyRepositoryProvider.get());
  }

  public static RewardStoreViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new RewardStoreViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Builds the view model directly from a repository already in hand, with no provider involved.
   */
  public static RewardStoreViewModel newInstance(FamilyRepository familyRepository) {
    return new RewardStoreViewModel(familyRepository);
  }
}
