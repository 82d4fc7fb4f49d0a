/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>. get() and the static provide() both
 * forward to it, so they always yield true. create() hands out one shared instance.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home;

import dagger.internal.Factory;

public final class ChildHomeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChildHomeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChildHomeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM loads this holder class only on the first create() call. Class initialization then
   * builds the single instance lazily and once, even across threads.
   */
  private static final class InstanceHolder {
    private static final ChildHomeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChildHomeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
