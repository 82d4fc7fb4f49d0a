/*
 * Adds ChildHomeViewModel to two Dagger multibinding maps under the same lazy class key.
 * BindsModule puts the instance in a ViewModel map, and KeyModule puts a true flag in a Boolean
 * map. Because both use that key, a lookup in either map finds the matching entry.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChildHomeViewModel_HiltModules {
  private ChildHomeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChildHomeViewModel.class)
    public abstract ViewModel binds(ChildHomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChildHomeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
