/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>, and create() returns one shared instance
 * because the factory holds no state.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights;

import dagger.internal.Factory;

public final class ParentInsightsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ParentInsightsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ParentInsightsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder delays building the singleton until create() first reads INSTANCE, because the JVM
   * initializes a nested class lazily.
   */
  private static final class InstanceHolder {
    private static final ParentInsightsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ParentInsightsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
