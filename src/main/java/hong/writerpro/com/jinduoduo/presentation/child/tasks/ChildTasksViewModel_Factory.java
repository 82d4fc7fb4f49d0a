/*
 * Builds ChildTasksViewModel instances for Dagger: each get call takes one FamilyRepository from
 * the stored provider and passes it to the view model's constructor. The static create and
 * newInstance methods build the factory or the view model directly.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ChildTasksViewModel_Factory implements Factory<ChildTasksViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ChildTasksViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ChildTasksViewModel get() {
    // Each call asks the provider again, so whether view models share one repository depends on
    // how that provider is scoped.
    return newInstance(familyRepositoryProvider.get());
  }

  public static ChildTasksViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ChildTasksViewModel_Factory(familyRepositoryProvider);
  }

  public static ChildTasksViewModel newInstance(FamilyRepository familyRepository) {
    return new ChildTasksViewModel(familyRepository);
  }
}
