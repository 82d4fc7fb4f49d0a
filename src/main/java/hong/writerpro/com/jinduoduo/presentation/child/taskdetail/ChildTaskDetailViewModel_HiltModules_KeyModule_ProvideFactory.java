/*
 * Turns KeyModule.provide() into a Dagger Factory<Boolean>. get() and the static provide() both
 * forward to it and always return true. create() hands back one shared instance.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail;

import dagger.internal.Factory;

public final class ChildTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChildTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChildTaskDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance lives in a nested class, so the JVM builds it lazily, only on the first create()
   * call, and only once.
   */
  private static final class InstanceHolder {
    private static final ChildTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChildTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
