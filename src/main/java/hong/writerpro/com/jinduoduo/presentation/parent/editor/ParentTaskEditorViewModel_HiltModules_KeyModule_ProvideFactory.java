/*
 * Presents KeyModule's true flag as a Dagger Factory of Boolean. Since the factory carries no
 * state, create always returns one shared instance kept in a nested holder class.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor;

import dagger.internal.Factory;

public final class ParentTaskEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ParentTaskEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ParentTaskEditorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built the first time create touches the holder class.
     */
    private static final ParentTaskEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ParentTaskEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
