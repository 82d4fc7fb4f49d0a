/*
 * Registers ParentInsightsViewModel in Dagger's ViewModel maps: BindsModule maps its class key to
 * the instance, and KeyModule maps the same key to true, so both entries must use the same key.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ParentInsightsViewModel_HiltModules {
  private ParentInsightsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ParentInsightsViewModel.class)
    public abstract ViewModel binds(ParentInsightsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ParentInsightsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
