/*
 * Exposes the constant from ParentAccessGateViewModel_HiltModules.KeyModule.provide as a shared
 * Factory<Boolean>.
 */
package hong.writerpro.com.jinduoduo.presentation.child;

import dagger.internal.Factory;

public final class ParentAccessGateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ParentAccessGateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ParentAccessGateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create() call, which gives a lazily built single
   * instance with thread-safe initialization guaranteed by the JVM.
   */
  private static final class InstanceHolder {
    private static final ParentAccessGateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ParentAccessGateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
