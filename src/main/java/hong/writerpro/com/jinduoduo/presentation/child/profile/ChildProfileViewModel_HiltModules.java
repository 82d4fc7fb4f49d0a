/*
 * Adds ChildProfileViewModel under one lazy class key in two Dagger multibinding maps. BindsModule
 * maps the key to the view model as a ViewModel. KeyModule maps the same key to true. Sharing the
 * key keeps the two entries matched.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChildProfileViewModel_HiltModules {
  private ChildProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChildProfileViewModel.class)
    public abstract ViewModel binds(ChildProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChildProfileViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
