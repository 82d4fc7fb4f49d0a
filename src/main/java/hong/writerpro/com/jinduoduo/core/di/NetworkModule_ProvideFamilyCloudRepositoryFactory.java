/*
 * Supplies a FamilyCloudRepository by pulling an OkHttpClient and a Gson from their providers and
 * passing both to NetworkModule.provideFamilyCloudRepository, with a null check on what comes
 * back.
 */
package hong.writerpro.com.jinduoduo.core.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideFamilyCloudRepositoryFactory implements Factory<FamilyCloudRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Gson> gsonProvider;

  public NetworkModule_ProvideFamilyCloudRepositoryFactory(Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    this.clientProvider = clientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public FamilyCloudRepository get() {
    // Java evaluates arguments left to right, so on each call the client provider is resolved
    // before the Gson provider.
    return provideFamilyCloudRepository(clientProvider.get(), gsonProvider.get());
  }

  public static NetworkModule_ProvideFamilyCloudRepositoryFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
    return new NetworkModule_ProvideFamilyCloudRepositoryFactory(clientProvider, gsonProvider);
  }

  public static FamilyCloudRepository provideFamilyCloudRepository(OkHttpClient client, Gson gson) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFamilyCloudRepository(client, gson));
  }
}
