/*
 * Assembles a FamilyRepository from four dependencies: a FamilyCloudRepository, the SessionStore,
 * the Application and a Gson, each pulled from its own provider when get() runs. The static create
 * and provideFamilyRepository entry points let a component either keep this factory as a Provider
 * or call the module method directly with values it already holds. Either path ends in
 * NetworkModule.provideFamilyRepository, whose result is checked for null.
 */
package hong.writerpro.com.jinduoduo.core.di;

import android.app.Application;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import hong.writerpro.com.jinduoduo.core.SessionStore;
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository;
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;

import javax.inject.Provider;

public final class NetworkModule_ProvideFamilyRepositoryFactory implements Factory<FamilyRepository> {
  private final Provider<FamilyCloudRepository> cloudRepositoryProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<Gson> gsonProvider;

  public NetworkModule_ProvideFamilyRepositoryFactory(
      Provider<FamilyCloudRepository> cloudRepositoryProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<Application> applicationProvider,
      Provider<Gson> gsonProvider) {
    this.cloudRepositoryProvider = cloudRepositoryProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.applicationProvider = applicationProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public FamilyRepository get() {
    // All four providers are resolved on every call, left to right, so an exception from an
    // earlier provider stops the later ones from being consulted.
    return provideFamilyRepository(cloudRepositoryProvider.get(), sessionStoreProvider.get(), applicationProvider.get(), gsonProvider.get());
  }

  public static NetworkModule_ProvideFamilyRepositoryFactory create(
      Provider<FamilyCloudRepository> cloudRepositoryProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<Application> applicationProvider,
      Provider<Gson> gsonProvider) {
    return new NetworkModule_ProvideFamilyRepositoryFactory(cloudRepositoryProvider, sessionStoreProvider, applicationProvider, gsonProvider);
  }

  public static FamilyRepository provideFamilyRepository(FamilyCloudRepository cloudRepository,
      SessionStore sessionStore, Application application, Gson gson) {
    // A null from the module method throws here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFamilyRepository(cloudRepository, sessionStore, application, gson));
  }
}
