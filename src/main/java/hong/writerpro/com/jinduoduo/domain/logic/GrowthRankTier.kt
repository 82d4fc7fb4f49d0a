/*
 * Six rank tiers, numbered 1–6 by rawValue. Their level ranges are contiguous and together cover
 * levels 1–50, and from LV2 on each tier carries a promotion coin bonus.
 */
package hong.writerpro.com.jinduoduo.domain.logic

enum class GrowthRankTier(
    val rawValue: Int,
    val title: String,
    val levelRange: IntRange,
    val promotionBonusCoins: Double,
) {
    LV1(1, "小学士", 1..8, 0.0),
    LV2(2, "小进士", 9..16, 20.0),
    LV3(3, "小秀才", 17..24, 30.0),
    LV4(4, "少年举人", 25..32, 40.0),
    LV5(5, "青云贡士", 33..40, 50.0),
    LV6(6, "金榜状元", 41..50, 60.0),
}
