/*
 * Builds a fixed catalogue of 300 task templates: six growth dimensions, ten titles each, and each
 * title expanded across five stages. Each template's principal, reward rate, duration,
 * supplementary check-in limit and tags come from per-dimension base values plus per-stage offsets
 * taken from parallel lists. The catalogue is built once, on first access to allTemplates, and
 * templateFor finds an entry by its stage-level key.
 */
package hong.writerpro.com.jinduoduo.domain.logic

/**
 * 金多多成长任务库 <br>
 * 1. 6 大成长维度 × 每维度 10 个标题 × 5 个成长阶段，共 300 条任务模板 <br>
 * 2. 每条任务关联本金、利率、周期与阶段配置 <br>
 * 3. 阶段 7-45 天（启蒙→大师），本金与利率随阶段递增 <br>
 * 4. 指定的游戏化标题在各阶段附加“游戏化”标签 <br>
 */
object TaskLibrary300 {
    /**
     * These four stage lists are read in parallel by the stage index from stageLabels, so they
     * must stay the same length; a shorter list would throw IndexOutOfBoundsException while the
     * catalogue is built.
     */
    private val stageLabels = listOf("启蒙", "养成", "进阶", "挑战", "大师")
    private val stageDurations = listOf(7, 14, 21, 30, 45)
    private val stagePrincipalOffsets = listOf(0.0, 20.0, 40.0, 70.0, 100.0)
    private val stageRateOffsets = listOf(0.0, 0.01, 0.02, 0.03, 0.04)
    /**
     * These are title-level keys without the ".stage.N" suffix, matched against the key built in
     * buildDimensionTemplates, so they only take effect if dimension.id yields these same strings.
     * A matching title gets the "游戏化" tag, isGamified = true and one extra supplementary check-in
     * on every stage.
     */
    private val gamifiedBaseTitleKeys = setOf(
        "coach.library.exercise.title.7",
        "coach.library.exercise.title.8",
        "coach.library.exercise.title.9",
        "coach.library.creativity.title.4",
        "coach.library.creativity.title.5",
        "coach.library.creativity.title.9"
    )

    /**
     * List order matters: a title's position gives the 1-based number in its library key and the
     * (index % 3) principal bump, so reordering changes both.
     */
    private val titlesByDimension = mapOf(
        GrowthDimension.LEARNING_ABILITY to listOf(
            "每天背10个单词",
            "每天英语阅读15分钟",
            "每天数学练习10题",
            "每天复习当天课程",
            "每周整理错题",
            "学习乘法口诀",
            "每天写学习计划",
            "每天写学习总结",
            "每天预习新课",
            "每天练字10分钟"
        ),
        GrowthDimension.READING_ABILITY to listOf(
            "每天阅读20分钟",
            "每周阅读一本书",
            "每天朗读10分钟",
            "写读书笔记",
            "阅读科普书",
            "阅读历史故事",
            "阅读人物传记",
            "阅读百科",
            "亲子共读",
            "讲一个故事"
        ),
        GrowthDimension.EXERCISE_HEALTH to listOf(
            "每天跳绳500个",
            "每天跑步1公里",
            "每周游泳2次",
            "每天俯卧撑20个",
            "每天仰卧起坐30个",
            "每天拉伸10分钟",
            "每天骑车20分钟",
            "每周篮球2次",
            "每周羽毛球2次",
            "每天户外活动30分钟"
        ),
        GrowthDimension.LIFE_SKILLS to listOf(
            "每天整理书桌",
            "每天整理书包",
            "每周洗碗2次",
            "每周拖地",
            "每周整理衣柜",
            "倒垃圾",
            "帮忙做饭",
            "摆餐具",
            "整理玩具",
            "打扫房间"
        ),
        GrowthDimension.EMOTIONAL_CHARACTER to listOf(
            "每天说谢谢",
            "每天帮助一个人",
            "每天表达感谢",
            "每天记录开心事",
            "每周做一件好事",
            "帮助同学",
            "赞美别人",
            "写感谢信",
            "分享玩具",
            "表达爱"
        ),
        GrowthDimension.CREATIVITY to listOf(
            "每天画画10分钟",
            "写一个故事",
            "做科学实验",
            "搭乐高",
            "学习简单编程",
            "设计小发明",
            "拍照片",
            "做手工",
            "制作小视频",
            "写一首诗"
        )
    )

    /**
     * These tags come first in every template's tag list, followed by the stage label.
     */
    private val tagsByDimension = mapOf(
        GrowthDimension.LEARNING_ABILITY to listOf("学习", "自律"),
        GrowthDimension.READING_ABILITY to listOf("阅读", "表达"),
        GrowthDimension.EXERCISE_HEALTH to listOf("运动", "健康"),
        GrowthDimension.LIFE_SKILLS to listOf("家务", "责任"),
        GrowthDimension.EMOTIONAL_CHARACTER to listOf("社交", "品格", "情绪"),
        GrowthDimension.CREATIVITY to listOf("创造力", "表达")
    )

    /**
     * The list is built on first access, and check throws IllegalStateException unless it holds 6
     * × 10 × 5 = 300 entries, so adding a title or a stage without adjusting the rest fails here.
     */
    val allTemplates: List<TaskTemplate> by lazy {
        buildAllTemplates().also { templates ->
            check(templates.size == 300) { "Task library must contain 300 tasks" }
        }
    }

    val totalCount: Int
        get() = allTemplates.size

    /**
     * Only stage-level keys such as "...title.3.stage.2" match, so a title-level key or null
     * returns null; the lookup scans the whole list.
     */
    fun templateFor(libraryKey: String?): TaskTemplate? =
        allTemplates.firstOrNull { it.libraryKey == libraryKey }

    /**
     * The call order fixes the list order: all learning templates first, creativity last.
     */
    private fun buildAllTemplates(): List<TaskTemplate> {
        val result = mutableListOf<TaskTemplate>()
        result += buildDimensionTemplates(
            dimension = GrowthDimension.LEARNING_ABILITY,
            basePrincipal = 70.0,
            baseRate = 0.06
        )
        result += buildDimensionTemplates(
            dimension = GrowthDimension.READING_ABILITY,
            basePrincipal = 60.0,
            baseRate = 0.05
        )
        result += buildDimensionTemplates(
            dimension = GrowthDimension.EXERCISE_HEALTH,
            basePrincipal = 80.0,
            baseRate = 0.07
        )
        result += buildDimensionTemplates(
            dimension = GrowthDimension.LIFE_SKILLS,
            basePrincipal = 50.0,
            baseRate = 0.05
        )
        result += buildDimensionTemplates(
            dimension = GrowthDimension.EMOTIONAL_CHARACTER,
            basePrincipal = 45.0,
            baseRate = 0.05
        )
        result += buildDimensionTemplates(
            dimension = GrowthDimension.CREATIVITY,
            basePrincipal = 75.0,
            baseRate = 0.08
        )
        return result
    }

    private fun buildDimensionTemplates(
        dimension: GrowthDimension,
        basePrincipal: Double,
        baseRate: Double
    ): List<TaskTemplate> {
        val titles = titlesByDimension.getValue(dimension)
        val baseTags = tagsByDimension.getValue(dimension)
        val templates = mutableListOf<TaskTemplate>()
        titles.forEachIndexed { index, title ->
            val libraryKey = "coach.library.${dimension.id}.title.${index + 1}"
            val isGamifiedBase = libraryKey in gamifiedBaseTitleKeys
            stageLabels.forEachIndexed { stageIndex, stageLabel ->
                val stageTitle = "$title · $stageLabel"
                val stageKey = "$libraryKey.stage.${stageIndex + 1}"
                val stageDays = stageDurations[stageIndex]
                // Example: LEARNING_ABILITY (base 70), fifth title (index 4), third stage (offset
                // 40) gives 70 + 40 + (4 % 3) × 10 = 120.
                val principal = basePrincipal + stagePrincipalOffsets[stageIndex] +
                    (index % 3) * 10.0
                // With the current bases the highest rate is 0.08 + 0.04 = 0.12, so the 0.25 cap
                // only matters if the bases or offsets are raised.
                val rate = (baseRate + stageRateOffsets[stageIndex]).coerceAtMost(0.25)
                // Example: a gamified title in the last stage gets min(1 + 4 + 1, 45) = 6; a plain
                // title in the first stage gets min(1, 7) = 1.
                val supplementaryCheckinLimit = minOf(1 + stageIndex + if (isGamifiedBase) 1 else 0, stageDays)
                val tags = buildList {
                    addAll(baseTags)
                    add(stageLabel)
                    if (isGamifiedBase) add("游戏化")
                }
                // The stage field holds the 0-based stage index, while the key and the title
                // suffix use the 1-based number and the label.
                templates += TaskTemplate(
                    libraryKey = stageKey,
                    title = stageTitle,
                    category = dimension.category,
                    dimension = dimension,
                    principal = principal,
                    rewardRate = rate,
                    durationDays = stageDays,
                    supplementaryCheckinLimit = supplementaryCheckinLimit,
                    stage = stageIndex,
                    tags = tags,
                    isGamified = isGamifiedBase
                )
            }
        }
        return templates
    }
}
