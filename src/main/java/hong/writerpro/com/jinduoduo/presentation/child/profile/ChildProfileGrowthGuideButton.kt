package hong.writerpro.com.jinduoduo.presentation.child.profile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GrowthGuideButton(
    activeSheetName: MutableState<String?>
) {
    // This string equals the name of ChildProfileSheetKind.GROWTH_GUIDE; rename both together.
    TextButton(onClick = { activeSheetName.value = "GROWTH_GUIDE" }, content = childProfileButtonContent)
}
