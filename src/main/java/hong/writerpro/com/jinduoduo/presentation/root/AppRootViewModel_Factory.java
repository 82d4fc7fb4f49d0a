/*
 * Supplies AppRootViewModel to Dagger from three providers: the session store, the auth repository
 * and the family repository. get() reads each provider once and passes the three results, in
 * constructor order, to newInstance, which does the construction. create() is the static entry
 * point that takes in the providers.
 */
package hong.writerpro.com.jinduoduo.presentation.root;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.core.SessionStore;
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository;
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class AppRootViewModel_Factory implements Factory<AppRootViewModel> {
  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<FamilyRepository> familyRepositoryProvider;

  public AppRootViewModel_Factory(Provider<SessionStore> sessionStoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public AppRootViewModel get() {
    // Java evaluates arguments left to right, so the session store is resolved before either
    // repository.
    return newInstance(sessionStoreProvider.get(), authRepositoryProvider.get(), familyRepositoryProvider.get());
  }

  public static AppRootViewModel_Factory create(Provider<SessionStore> sessionStoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new AppRootViewModel_Factory(sessionStoreProvider, authRepositoryProvider, familyRepositoryProvider);
  }

  /**
   * The parameter order must match AppRootViewModel's constructor.
   */
  public static AppRootViewModel newInstance(SessionStore sessionStore,
      AuthRepository authRepository, FamilyRepository familyRepository) {
    return new AppRootViewModel(sessionStore, authRepository, familyRepository);
  }
}
