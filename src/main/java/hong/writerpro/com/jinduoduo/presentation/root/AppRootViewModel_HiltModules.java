/*
 * Adds AppRootViewModel to Dagger's ViewModel maps: BindsModule binds the instance under its class
 * key, and KeyModule records the same key with the value true.
 */
package hong.writerpro.com.jinduoduo.presentation.root;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppRootViewModel_HiltModules {
  /**
   * The private constructors stop the holder and its modules from being instantiated, since their
   * methods are abstract or static.
   */
  private AppRootViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AppRootViewModel.class)
    public abstract ViewModel binds(AppRootViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppRootViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
