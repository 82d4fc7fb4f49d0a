/*
 * Supplies ParentApprovalViewModel instances to Dagger: get fetches a FamilyRepository from the
 * stored provider and hands it to the view model's constructor. The static create and newInstance
 * methods build the factory or the view model without an instance at hand.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ParentApprovalViewModel_Factory implements Factory<ParentApprovalViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ParentApprovalViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ParentApprovalViewModel get() {
    // The provider is queried on every call, so its scope decides whether successive view models
    // see the same repository.
    return newInstance(familyRepositoryProvider.get());
  }

  public static ParentApprovalViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ParentApprovalViewModel_Factory(familyRepositoryProvider);
  }

  public static ParentApprovalViewModel newInstance(FamilyRepository familyRepository) {
    return new ParentApprovalViewModel(familyRepository);
  }
}
