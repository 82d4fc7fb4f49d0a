/*
 * Presents KeyModule.provide() as a Dagger Factory<Boolean>. get() and the static provide() both
 * delegate to it and always return true. create() returns one shared instance instead of building
 * a new one.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report;

import dagger.internal.Factory;

public final class ChildGrowthReportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChildGrowthReportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChildGrowthReportViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holding the instance in a nested class delays its creation until the first create() call. JVM
   * class initialization makes that creation happen once.
   */
  private static final class InstanceHolder {
    private static final ChildGrowthReportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChildGrowthReportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
