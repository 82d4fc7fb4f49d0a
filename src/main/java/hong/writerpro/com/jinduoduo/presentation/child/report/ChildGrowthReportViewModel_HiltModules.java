/*
 * Adds ChildGrowthReportViewModel to two Dagger multibinding maps under the same lazy class key.
 * BindsModule stores the instance in a ViewModel map, and KeyModule stores true in a Boolean map.
 * The shared key makes a lookup in either map find the matching entry.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChildGrowthReportViewModel_HiltModules {
  private ChildGrowthReportViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChildGrowthReportViewModel.class)
    public abstract ViewModel binds(ChildGrowthReportViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChildGrowthReportViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
