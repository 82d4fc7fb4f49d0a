/*
 * Age bands with display titles; AICoachProfile.ageBand chooses among them by age.
 */
package hong.writerpro.com.jinduoduo.domain.logic

enum class CoachAgeBand(val title: String) {
    EARLY_CHILDHOOD("6-8岁启蒙期"),
    GRADE_SCHOOL("9-11岁习惯形成期"),
    PRE_TEEN("12-14岁自驱提升期"),
    TEEN("15岁以上自主成长阶段")
}
