@file:JvmName("LevelSystemKt")

package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

/**
 * Keyed by rawValue as a string. A missing key counts as 0, and the value is capped at
 * maxStarsPerRank.
 */
fun UserProfile.starsForRank(rank: GrowthRankTier): Int = (rankStars[rank.rawValue.toString()] ?: 0).coerceIn(0, LevelSystem.maxStarsPerRank)
