/*
 * Produces AuthViewModel instances wired to an AuthRepository, the SessionStore and a
 * FamilyRepository. Each get() pulls all three from their providers and calls the constructor
 * through newInstance, so two calls yield two separate view models.
 */
package hong.writerpro.com.jinduoduo.presentation.auth;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.core.SessionStore;
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository;
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<FamilyRepository> familyRepositoryProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are resolved left to right: auth repository, then session store, then family
    // repository. An exception from any of them aborts construction before the constructor runs.
    return newInstance(authRepositoryProvider.get(), sessionStoreProvider.get(), familyRepositoryProvider.get());
  }

  /**
   * create only stores the providers; nothing is resolved until get() is called.
   */
  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<SessionStore> sessionStoreProvider,
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, sessionStoreProvider, familyRepositoryProvider);
  }

  public static AuthViewModel newInstance(AuthRepository authRepository,
      SessionStore sessionStore, FamilyRepository familyRepository) {
    return new AuthViewModel(authRepository, sessionStore, familyRepository);
  }
}
