/*
 * Adapts KeyModule.provide() to the Dagger Factory<Boolean> interface. Both get() and the static
 * provide() forward to it, so the result is always true. create() shares a single instance.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards;

import dagger.internal.Factory;

public final class RewardStoreViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RewardStoreViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RewardStoreViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on the first create() call. The one instance is therefore
   * built lazily and only once.
   */
  private static final class InstanceHolder {
    private static final RewardStoreViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RewardStoreViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
