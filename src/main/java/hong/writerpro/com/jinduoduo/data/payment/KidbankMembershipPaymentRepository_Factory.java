/*
 * Constructs KidbankMembershipPaymentRepository instances from an OkHttpClient, a Gson and the
 * SessionStore, each supplied through a Provider. get() resolves all three and passes them to the
 * constructor through newInstance, which callers that already hold the values can also use
 * directly.
 */
package hong.writerpro.com.jinduoduo.data.payment;

import com.google.gson.Gson;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.core.SessionStore;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class KidbankMembershipPaymentRepository_Factory implements Factory<KidbankMembershipPaymentRepository> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  public KidbankMembershipPaymentRepository_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider, Provider<SessionStore> sessionStoreProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public KidbankMembershipPaymentRepository get() {
    // A new repository is built on every call. Nothing here caches it, so single-instance behavior
    // has to come from scoping applied around this factory.
    return newInstance(okHttpClientProvider.get(), gsonProvider.get(), sessionStoreProvider.get());
  }

  public static KidbankMembershipPaymentRepository_Factory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new KidbankMembershipPaymentRepository_Factory(okHttpClientProvider, gsonProvider, sessionStoreProvider);
  }

  public static KidbankMembershipPaymentRepository newInstance(OkHttpClient okHttpClient, Gson gson,
      SessionStore sessionStore) {
    // Argument order must match the constructor: client, then Gson, then session store.
    return new KidbankMembershipPaymentRepository(okHttpClient, gson, sessionStore);
  }
}
