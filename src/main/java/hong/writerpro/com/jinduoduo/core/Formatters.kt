/*
 * Formats and rounds coin amounts to two decimal places. The top-level functions get JVM names
 * distinct from the extensions.
 */
package hong.writerpro.com.jinduoduo.core

import kotlin.math.round

/**
 * Uses the default locale, so the decimal separator can be a comma.
 */
fun Double.toCoins(): String = "%.2f".format(this)

fun Double.roundToCoins(): Double = round(this * 100.0) / 100.0

@JvmName("coinsText")
fun toCoins(value: Double): String = value.toCoins()

@JvmName("roundedCoins")
fun roundToCoins(value: Double): Double = value.roundToCoins()
