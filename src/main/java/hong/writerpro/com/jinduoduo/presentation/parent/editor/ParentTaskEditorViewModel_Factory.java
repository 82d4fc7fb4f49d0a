/*
 * Creates ParentTaskEditorViewModel instances for Dagger: get reads a FamilyRepository from the
 * stored provider and passes it to the view model's constructor. The static create and newInstance
 * methods build the factory or the view model directly when no factory instance exists.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class ParentTaskEditorViewModel_Factory implements Factory<ParentTaskEditorViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public ParentTaskEditorViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public ParentTaskEditorViewModel get() {
    // The provider is asked on every call, so its scope decides whether editors share one
    // repository instance.
    return newInstance(familyRepositoryProvider.get());
  }

  public static ParentTaskEditorViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new ParentTaskEditorViewModel_Factory(familyRepositoryProvider);
  }

  public static ParentTaskEditorViewModel newInstance(FamilyRepository familyRepository) {
    return new ParentTaskEditorViewModel(familyRepository);
  }
}
