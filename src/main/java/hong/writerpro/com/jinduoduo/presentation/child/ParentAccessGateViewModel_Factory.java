/*
 * Builds a ParentAccessGateViewModel around a FamilyRepository taken from a provider, constructing
 * a new view model on every get().
 */
package hong.writerpro.com.jinduoduo.presentation.child;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ParentAccessGateViewModel_Factory implements Factory<ParentAccessGateViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ParentAccessGateViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ParentAccessGateViewModel get() {
    return newInstance(familyRepositoryProvider.get());
  }

  public static ParentAccessGateViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ParentAccessGateViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Static entry point for callers that already hold a FamilyRepository. It calls the constructor
   * directly and does no null check, unlike the module-backed provide methods.
   */
  public static ParentAccessGateViewModel newInstance(FamilyRepository familyRepository) {
    return new ParentAccessGateViewModel(familyRepository);
  }
}
