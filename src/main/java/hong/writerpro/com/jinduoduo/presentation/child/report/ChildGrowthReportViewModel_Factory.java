/*
 * Builds ChildGrowthReportViewModel objects for Dagger. The factory holds a FamilyRepository
 * provider. On each get() it pulls a repository from the provider and hands it to newInstance,
 * which invokes the constructor.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ChildGrowthReportViewModel_Factory implements Factory<ChildGrowthReportViewModel> {
  /**
   * This provider is consulted on every get() call, not cached at construction. Each view model
   * gets the repository the provider yields at that time.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ChildGrowthReportViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ChildGrowthReportViewModel get() {
    return newInstance(familyRepositoryProvider.get());
  }

  public static ChildGrowthReportViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ChildGrowthReportViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Constructs the view model from a repository the caller already has. get() reaches the
   * constructor through this same path.
   */
  public static ChildGrowthReportViewModel newInstance(FamilyRepository familyRepository) {
    return new ChildGrowthReportViewModel(familyRepository);
  }
}
