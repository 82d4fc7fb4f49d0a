/*
 * Builds ChildHomeViewModel objects for Dagger. The factory keeps a FamilyRepository provider.
 * Each get() call fetches a repository from that provider and passes it to newInstance, which
 * calls the constructor.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ChildHomeViewModel_Factory implements Factory<ChildHomeViewModel> {
  /**
   * This provider is asked on every get() call, not once at construction. Each new view model gets
   * whatever repository the provider returns at that moment.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ChildHomeViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ChildHomeViewModel get() {
    return newInstance(familyRepositoryProvider.get());
  }

  public static ChildHomeViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ChildHomeViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Lets callers build the view model straight from a repository they already hold, without a
   * provider.
   */
  public static ChildHomeViewModel newInstance(FamilyRepository familyRepository) {
    return new ChildHomeViewModel(familyRepository);
  }
}
