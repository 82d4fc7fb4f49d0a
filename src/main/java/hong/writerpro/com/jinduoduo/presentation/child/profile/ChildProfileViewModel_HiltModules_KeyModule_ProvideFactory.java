/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean>. Every get() or static provide() call
 * forwards there and returns true. create() always returns the same instance.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile;

import dagger.internal.Factory;

public final class ChildProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChildProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChildProfileViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This nested class initializes only when create() first touches it. JVM class loading builds
   * the single instance lazily and exactly once.
   */
  private static final class InstanceHolder {
    private static final ChildProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChildProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
