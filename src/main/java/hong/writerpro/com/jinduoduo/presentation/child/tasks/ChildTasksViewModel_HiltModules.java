/*
 * Registers ChildTasksViewModel with Hilt's view-model maps under a lazy class key. KeyModule
 * contributes a true flag that marks the class as known, and BindsModule maps the same key to the
 * ViewModel instance Dagger builds for it.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChildTasksViewModel_HiltModules {
  private ChildTasksViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChildTasksViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChildTasksViewModel.class)
    public abstract ViewModel binds(ChildTasksViewModel vm);
  }
}
