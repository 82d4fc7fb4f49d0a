/*
 * Builds ParentInsightsViewModel instances for Dagger: the factory keeps a repository provider,
 * and each get() takes a repository from it and hands it to newInstance, which calls the
 * constructor.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ParentInsightsViewModel_Factory implements Factory<ParentInsightsViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ParentInsightsViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ParentInsightsViewModel get() {
    // The provider is read on every call, so each get() returns a new view model.
    return newInstance(familyRepositoryProvider.get());
  }

  public static ParentInsightsViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ParentInsightsViewModel_Factory(familyRepositoryProvider);
  }

  public static ParentInsightsViewModel newInstance(FamilyRepository familyRepository) {
    return new ParentInsightsViewModel(familyRepository);
  }
}
