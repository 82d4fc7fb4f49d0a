/*
 * Holds a local Uri together with its ProofImageUpload as one comparable, copyable value.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import android.net.Uri
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload

internal data class LocalProofSelection(
    val uri: Uri,
    val upload: ProofImageUpload
)
