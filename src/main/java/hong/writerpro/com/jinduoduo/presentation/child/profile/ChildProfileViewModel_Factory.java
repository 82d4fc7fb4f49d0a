/*
 * Builds ChildProfileViewModel objects for Dagger. A stored FamilyRepository provider is asked for
 * a repository on each get() call. The result goes to newInstance, which passes it to the view
 * model's constructor.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ChildProfileViewModel_Factory implements Factory<ChildProfileViewModel> {
  /**
   * This provider is read on each get() rather than at construction. Every view model therefore
   * receives whatever repository the provider returns when get() runs.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ChildProfileViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ChildProfileViewModel get() {
    return newInstance(familyRepositoryProvider.get());
  }

  public static ChildProfileViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ChildProfileViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Builds the view model directly from an existing repository, bypassing any provider.
   */
  public static ChildProfileViewModel newInstance(FamilyRepository familyRepository) {
    return new ChildProfileViewModel(familyRepository);
  }
}
