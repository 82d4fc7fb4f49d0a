/*
 * Adds ChildTaskDetailViewModel to two Dagger multibinding maps under the same lazy class key.
 * BindsModule stores the view model as a ViewModel, and KeyModule stores true. Because the key is
 * shared, a lookup in either map finds the matching entry.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChildTaskDetailViewModel_HiltModules {
  private ChildTaskDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChildTaskDetailViewModel.class)
    public abstract ViewModel binds(ChildTaskDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChildTaskDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
