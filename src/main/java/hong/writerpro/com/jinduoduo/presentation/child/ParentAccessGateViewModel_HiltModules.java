/*
 * Adds ParentAccessGateViewModel to the same two class-keyed maps as the auth view model. One
 * entry binds it as a ViewModel, and the other maps its class to true.
 */
package hong.writerpro.com.jinduoduo.presentation.child;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ParentAccessGateViewModel_HiltModules {
  /**
   * The private constructor stops instantiation; the class only groups the two modules.
   */
  private ParentAccessGateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ParentAccessGateViewModel.class)
    public abstract ViewModel binds(ParentAccessGateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ParentAccessGateViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
