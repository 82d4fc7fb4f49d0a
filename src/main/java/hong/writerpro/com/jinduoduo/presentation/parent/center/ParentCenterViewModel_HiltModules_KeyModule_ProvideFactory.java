/*
 * Wraps KeyModule's true flag as a Dagger Factory of Boolean. The factory keeps no state, so
 * create always returns one shared instance held in a nested class.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center;

import dagger.internal.Factory;

public final class ParentCenterViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ParentCenterViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ParentCenterViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder class is initialised only when create first reads it.
     */
    private static final ParentCenterViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ParentCenterViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
