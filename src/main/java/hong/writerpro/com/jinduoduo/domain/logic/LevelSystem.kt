/*
 * Maps player levels, clamped to 1–50, onto GrowthRankTier bands. It also reports progress within
 * a band, the next rank and the levels left to reach it, and a weekly goal that rises by one per
 * tier. Every function normalizes its level first, so out-of-range input never fails.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

object LevelSystem {
    const val maxLevel: Int = 50
    const val maxStarsPerRank: Int = 5

    fun normalizedLevel(level: Int): Int = level.coerceIn(1, maxLevel)

    fun rankFor(level: Int): GrowthRankTier {
        val normalized = normalizedLevel(level)
        // After clamping, every level falls into some tier's range, so the LV1 fallback only
        // matters if the ranges change.
        return GrowthRankTier.entries.firstOrNull { rank ->
            normalized in rank.levelRange
        } ?: GrowthRankTier.LV1
    }

    fun rankProgress(level: Int): Pair<Int, Int> {
        val normalized = normalizedLevel(level)
        val range = rankFor(normalized).levelRange
        // Example: level 20 is in LV3 (17..24), giving the pair (4, 8), meaning the fourth of
        // eight levels.
        return (normalized - range.first + 1).coerceAtLeast(1) to
            (range.last - range.first + 1).coerceAtLeast(1)
    }

    /**
     * LV6 has no tier with rawValue 7, so this returns null at levels 41 and above.
     */
    fun nextRank(level: Int): GrowthRankTier? {
        val current = rankFor(level).rawValue
        return GrowthRankTier.entries.firstOrNull { it.rawValue == current + 1 }
    }

    fun levelsToNextRank(level: Int): Int? {
        val next = nextRank(level) ?: return null
        // Example: level 20 needs 25 − 20 = 5 more levels to reach LV4.
        return (next.levelRange.first - normalizedLevel(level)).coerceAtLeast(0)
    }

    fun weeklyGoalTarget(rank: GrowthRankTier): Int = when (rank) {
        GrowthRankTier.LV1 -> 3
        GrowthRankTier.LV2 -> 4
        GrowthRankTier.LV3 -> 5
        GrowthRankTier.LV4 -> 6
        GrowthRankTier.LV5 -> 7
        GrowthRankTier.LV6 -> 8
    }
}

/**
 * Stars are looked up by the rank's rawValue as a string key; a missing key counts as 0, and the
 * result is clamped to 0–5.
 */
fun UserProfile.starsForRank(rank: GrowthRankTier): Int = (rankStars[rank.rawValue.toString()] ?: 0).coerceIn(0, LevelSystem.maxStarsPerRank)
