/*
 * Adds ParentApprovalViewModel to Hilt's view-model maps using a lazy class key. KeyModule puts a
 * true flag under that key to mark the class as present, while BindsModule binds the same key to
 * the ViewModel that Dagger constructs.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ParentApprovalViewModel_HiltModules {
  private ParentApprovalViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ParentApprovalViewModel.class)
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
    @LazyClassKey(ParentApprovalViewModel.class)
    public abstract ViewModel binds(ParentApprovalViewModel vm);
  }
}
