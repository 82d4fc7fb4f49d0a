/*
 * Holds a selected proof image's Uri together with its ProofImageUpload value.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

import android.net.Uri
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload

internal data class LocalProofSelection(
    val uri: Uri,
    val upload: ProofImageUpload
)
