/*
 * Creates a RemoteAuthRepository by calling its constructor directly with a ParentAuthApi taken
 * from the provider, with no module method in between.
 */
package hong.writerpro.com.jinduoduo.data.auth;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.data.remote.ParentAuthApi;

import javax.inject.Provider;

public final class RemoteAuthRepository_Factory implements Factory<RemoteAuthRepository> {
  private final Provider<ParentAuthApi> apiProvider;

  public RemoteAuthRepository_Factory(Provider<ParentAuthApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RemoteAuthRepository get() {
    // Each call constructs a fresh RemoteAuthRepository, since newInstance uses new.
    return newInstance(apiProvider.get());
  }

  public static RemoteAuthRepository_Factory create(Provider<ParentAuthApi> apiProvider) {
    return new RemoteAuthRepository_Factory(apiProvider);
  }

  public static RemoteAuthRepository newInstance(ParentAuthApi api) {
    return new RemoteAuthRepository(api);
  }
}
