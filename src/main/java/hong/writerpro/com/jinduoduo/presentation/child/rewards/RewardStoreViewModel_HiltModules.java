/*
 * Adds RewardStoreViewModel to two Dagger multibinding maps under one lazy class key. BindsModule
 * maps it to the view model as a ViewModel, and KeyModule maps it to true. The shared key pairs
 * the two entries.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RewardStoreViewModel_HiltModules {
  private RewardStoreViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RewardStoreViewModel.class)
    public abstract ViewModel binds(RewardStoreViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RewardStoreViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
