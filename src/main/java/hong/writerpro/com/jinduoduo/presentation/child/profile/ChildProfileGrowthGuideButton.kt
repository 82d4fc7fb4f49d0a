/*
 * Text button that opens the growth guide by writing the GROWTH_GUIDE entry's name into the
 * caller-owned activeSheetName state, the key for the open sheet.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GrowthGuideButton(
    activeSheetName: MutableState<String?>
) {
    TextButton(onClick = { activeSheetName.value = ChildProfileSheetKind.GROWTH_GUIDE.name }, content = growthGuideButtonContent)
}
