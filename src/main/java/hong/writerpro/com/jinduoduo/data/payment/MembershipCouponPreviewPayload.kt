/*
 * Gson shape of the preview data block; amounts and nested coupon are nullable, unlike the
 * non-null fields of MembershipCouponPreview.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipCouponPreviewPayload(
    val code: String? = null,
    @SerializedName("originalAmount") val originalAmount: Double? = null,
    @SerializedName("discountAmount") val discountAmount: Double? = null,
    @SerializedName("finalAmount") val finalAmount: Double? = null,
    val coupon: MembershipCouponPreviewCouponPayload? = null
)
