/*
 * Turns a Retrofit instance from its provider into a ParentAuthApi through
 * NetworkModule.provideParentAuthApi, rejecting a null result.
 */
package hong.writerpro.com.jinduoduo.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import hong.writerpro.com.jinduoduo.data.remote.ParentAuthApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideParentAuthApiFactory implements Factory<ParentAuthApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideParentAuthApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ParentAuthApi get() {
    // Retrofit is fetched from the provider on each call. Whether the same Retrofit or API object
    // comes back depends on how those bindings are scoped.
    return provideParentAuthApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideParentAuthApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideParentAuthApiFactory(retrofitProvider);
  }

  public static ParentAuthApi provideParentAuthApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideParentAuthApi(retrofit));
  }
}
