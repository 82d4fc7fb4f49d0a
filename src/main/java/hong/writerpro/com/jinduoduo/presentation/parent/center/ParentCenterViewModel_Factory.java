/*
 * Builds ParentCenterViewModel instances for Dagger from four providers: the family repository,
 * the auth repository, the session store and the membership payment repository. get pulls one
 * value from each provider and passes them to newInstance, which calls the view model's
 * constructor with them in the same order.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center;

import dagger.internal.Factory;

import hong.writerpro.com.jinduoduo.core.SessionStore;
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository;
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository;
import hong.writerpro.com.jinduoduo.data.payment.KidbankMembershipPaymentRepository;

import javax.inject.Provider;

public final class ParentCenterViewModel_Factory implements Factory<ParentCenterViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<KidbankMembershipPaymentRepository> paymentRepositoryProvider;

  /**
   * The four provider types all differ, so passing them in the wrong order fails to compile rather
   * than wiring the wrong dependency.
   */
  public ParentCenterViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SessionStore> sessionStoreProvider,
      Provider<KidbankMembershipPaymentRepository> paymentRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
  }

  @Override
  public ParentCenterViewModel get() {
    // Each call resolves all four providers again, in the constructor's argument order; if any
    // provider throws, construction stops before the view model exists.
    return newInstance(familyRepositoryProvider.get(), authRepositoryProvider.get(), sessionStoreProvider.get(), paymentRepositoryProvider.get());
  }

  public static ParentCenterViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SessionStore> sessionStoreProvider,
      Provider<KidbankMembershipPaymentRepository> paymentRepositoryProvider) {
    return new ParentCenterViewModel_Factory(familyRepositoryProvider, authRepositoryProvider, sessionStoreProvider, paymentRepositoryProvider);
  }

  /**
   * Lets callers that already hold all four dependencies build the view model without going
   * through providers.
   */
  public static ParentCenterViewModel newInstance(FamilyRepository familyRepository,
      AuthRepository authRepository, SessionStore sessionStore,
      KidbankMembershipPaymentRepository paymentRepository) {
    return new ParentCenterViewModel(familyRepository, authRepository, sessionStore, paymentRepository);
  }
}
