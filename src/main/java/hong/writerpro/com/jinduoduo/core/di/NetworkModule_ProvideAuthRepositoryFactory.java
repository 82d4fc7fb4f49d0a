/*
 * Builds an AuthRepository on demand by fetching a ParentAuthApi from its provider and handing it
 * to NetworkModule's provideAuthRepository. A null result throws at once instead of reaching the
 * code that asked for the repository.
 */
package hong.writerpro.com.jinduoduo.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import hong.writerpro.com.jinduoduo.data.auth.AuthRepository;
import hong.writerpro.com.jinduoduo.data.remote.ParentAuthApi;

import javax.inject.Provider;

public final class NetworkModule_ProvideAuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<ParentAuthApi> apiProvider;

  public NetworkModule_ProvideAuthRepositoryFactory(Provider<ParentAuthApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AuthRepository get() {
    // The api provider is consulted on every call, so each get() asks NetworkModule again.
    return provideAuthRepository(apiProvider.get());
  }

  public static NetworkModule_ProvideAuthRepositoryFactory create(Provider<ParentAuthApi> apiProvider) {
    return new NetworkModule_ProvideAuthRepositoryFactory(apiProvider);
  }

  public static AuthRepository provideAuthRepository(ParentAuthApi api) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthRepository(api));
  }
}
