/*
 * Fixed set of nine named tones, while the UI state classes store tone as plain String.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

enum class InsightTone { PRIMARY, GREEN, ORANGE, RED, GOLD, PURPLE, BLUE, YELLOW, NEUTRAL }
