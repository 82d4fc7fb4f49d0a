/*
 * Builds growth plans and single-template recommendations by ranking TaskLibrary300.allTemplates
 * with one shared additive score. generatePlan keeps the top five templates per PlanTrack and
 * summarizes their principal and reward rate. recommendTemplate ranks one dimension's templates
 * with extra stage and gamification terms. Both depend only on the profile passed in.
 */
package hong.writerpro.com.jinduoduo.domain.logic

object AIGrowthCoachEngine {

    fun generatePlan(profile: AICoachProfile): AIGrowthPlan {
        // Sections follow PlanTrack declaration order. A track whose dimensions match no template
        // still yields a section, with an empty list.
        val sections = PlanTrack.entries.map { track ->
            val templates = pickTemplates(track, profile, count = 5)
            val totalCapital = templates.sumOf { it.principal }
            // An empty section reports a default rate of 0.06 instead of dividing by zero.
            // Otherwise the rate is a plain mean, so rates 0.05 and 0.07 give 0.06.
            val avgRewardRate = if (templates.isEmpty()) 0.06 else templates.sumOf { it.rewardRate } / templates.size
            GrowthInvestmentSection(
                track = track,
                templates = templates,
                monthlyPrincipal = totalCapital,
                averageRate = avgRewardRate
            )
        }

        return AIGrowthPlan(profile = profile, sections = sections)
    }

    fun recommendTemplate(
        dimension: GrowthDimension,
        profile: AICoachProfile,
        preferredStage: Int,
        preferGamified: Boolean
    ): TaskTemplate? {
        // The first track in declaration order that maps the dimension supplies the track used for
        // goal scoring. A dimension that no track maps yields null.
        val targetTrack = PlanTrack.entries.firstOrNull { it.mappedDimensions.contains(dimension) } ?: return null

        // Returns null when no template has this dimension. Ties keep library order because the
        // sort is stable.
        return TaskLibrary300.allTemplates
            .asSequence()
            .filter { it.dimension == dimension }
            .sortedByDescending { template ->
                recommendationScore(
                    template = template,
                    track = targetTrack,
                    profile = profile,
                    preferredStage = preferredStage,
                    preferGamified = preferGamified
                )
            }
            .firstOrNull()
    }

    private fun pickTemplates(
        track: PlanTrack,
        profile: AICoachProfile,
        count: Int
    ): List<TaskTemplate> {
        return TaskLibrary300.allTemplates
            .asSequence()
            .filter { template ->
                track.mappedDimensions.contains(template.dimension)
            }
            .sortedByDescending { template ->
                score(template, track, profile)
            }
            .take(count)
            .toList()
    }

    /**
     * Sums independent bonus and penalty terms that compare the template's stage, duration,
     * gamification, tags or category against profile fields. A higher total ranks earlier, and
     * totals can be negative.
     */
    private fun score(template: TaskTemplate, track: PlanTrack, profile: AICoachProfile): Double {
        var total = 0.0

        when (profile.ageBand) {
            CoachAgeBand.EARLY_CHILDHOOD -> {
                total += if (template.stage <= 1) 2.0 else -0.8
                total += if (template.durationDays <= 14) 0.8 else -0.1
            }
            CoachAgeBand.GRADE_SCHOOL -> {
                total += if (template.stage <= 2) 1.5 else 0.2
                total += if (template.durationDays <= 21) 0.5 else 0.1
            }
            CoachAgeBand.PRE_TEEN -> {
                total += if (template.stage in 1..3) 1.6 else 0.4
                total += if (template.durationDays >= 7) 0.4 else 0.1
            }
            CoachAgeBand.TEEN -> {
                total += if (template.stage >= 2) 1.8 else -0.1
                total += if (template.durationDays >= 14) 0.7 else 0.2
            }
        }

        // For a child who likes games, gamified templates gain 2.0 and others 0.2. Otherwise
        // gamified templates lose 0.4 and plain ones gain 0.6.
        total += when {
            profile.likesGames && template.isGamified -> 2.0
            profile.likesGames -> 0.2
            template.isGamified -> -0.4
            else -> 0.6
        }

        total += when (profile.preferredStyle) {
            CoachPreferenceStyle.PLAYFUL_CHALLENGE -> {
                var value = 0.0
                value += if (template.isGamified) 1.6 else -0.1
                value += if (template.durationDays <= 14) 0.6 else 0.1
                value
            }
            CoachPreferenceStyle.STEADY_ROUTINE -> {
                var value = 0.0
                value += if (template.durationDays in 7..21) 1.2 else 0.2
                value += if (template.stage <= 2) 0.7 else 0.1
                value
            }
            CoachPreferenceStyle.INDEPENDENT_EXPLORER -> {
                var value = 0.0
                value += if (template.stage >= 1) 0.9 else 0.2
                value += if (template.isGamified) 0.3 else 0.6
                value += if (template.tags.size >= 2) 0.4 else 0.0
                value
            }
            CoachPreferenceStyle.ENCOURAGEMENT_DRIVEN -> {
                var value = 0.0
                value += if (template.durationDays <= 10) 1.2 else -0.2
                value += if (template.isGamified) 1.1 else 0.2
                value += if (template.stage == 0) 0.7 else 0.1
                value
            }
            CoachPreferenceStyle.BALANCED -> 0.6
        }

        // FOCUS and CONFIDENCE reward by track rather than by template. Within one track they
        // shift every candidate equally and leave the order unchanged.
        total += when (profile.goal) {
            CoachGoal.HABIT -> if (template.durationDays <= 21) 1.5 else 0.3
            CoachGoal.FOCUS -> if (track == PlanTrack.LEARNING || track == PlanTrack.READING) 1.9 else 0.0
            CoachGoal.CONFIDENCE -> if (track == PlanTrack.SOCIAL || track == PlanTrack.EXERCISE) 1.9 else 0.0
            CoachGoal.BALANCE -> 0.8
        }

        // The thresholds are exclusive upper bounds: a rate of 0.45 falls in the middle branch and
        // 0.75 in the last. The default rate of 0.0 lands in the first branch, which favors short,
        // low-stage templates.
        total += when {
            profile.recentCompletionRate7Days < 0.45 -> {
                var value = 0.0
                value += if (template.durationDays <= 7) 1.4 else -0.3
                value += if (template.stage <= 1) 0.8 else -0.1
                value
            }
            profile.recentCompletionRate7Days < 0.75 -> {
                var value = 0.0
                value += if (template.durationDays > 14) 0.2 else 0.9
                value += if (template.stage <= 2) 0.5 else 0.2
                value
            }
            else -> {
                var value = 0.0
                value += if (template.durationDays >= 14) 0.8 else 0.2
                value += if (template.stage >= 1) 0.7 else 0.1
                value
            }
        }

        // Two or fewer active days favors templates of at most 7 days. Five or more mildly favors
        // templates of 14 days or longer, and three or four adds nothing.
        total += when {
            profile.recentActiveDays7Days <= 2 -> if (template.durationDays > 7) -0.2 else 0.8
            profile.recentActiveDays7Days >= 5 -> if (template.durationDays < 14) 0.1 else 0.5
            else -> 0.0
        }

        if (profile.recentDominantCategory7Days == template.category) {
            total += 0.6
        }

        return total
    }

    private fun recommendationScore(
        template: TaskTemplate,
        track: PlanTrack,
        profile: AICoachProfile,
        preferredStage: Int,
        preferGamified: Boolean
    ): Double {
        var total = score(template, track, profile)
        val stageGap = kotlin.math.abs(template.stage - preferredStage)
        // Closeness to the preferred stage adds up to 2.2, dropping 0.8 per stage of distance and
        // clamped at zero. A gap of 2 adds 0.6, and a gap of 3 adds nothing.
        total += maxOf(0.0, 2.2 - (stageGap * 0.8))
        total += if (preferGamified) {
            if (template.isGamified) 1.1 else -0.2
        } else {
            if (template.isGamified) -0.2 else 0.4
        }
        return total
    }
}
