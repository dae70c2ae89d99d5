/*
 * Turns numbers into Russian display strings with units and noun agreement; fractional values are
 * rounded to tenths and use a decimal comma.
 */
package ru.daltator.app.rules

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object Fmt {
    /** Число с одним знаком, убирая «.0» (10.0 → «10»). */
    fun one(value: Double): String {
        // Rounds to tenths, e.g. 12.34 → 123 → 12.3.
        val r = (value * 10).roundToLong() / 10.0
        // Whole results print without a fraction (10.0 → "10"); others swap the dot for a comma
        // (12.3 → "12,3").
        return if (abs(r - r.roundToInt()) < 1e-9) r.roundToInt().toString() else r.toString().replace('.', ',')
    }

    fun ms(value: Double) = "${one(value)} мс"
    fun mbps(value: Double) = "${one(value)} Мбит/с"
    fun pct(value: Double) = "${value.roundToInt()} %"
    fun dbm(value: Int) = "$value дБм"
    fun db(value: Double) = "${one(value)} дБ"

    /** «N сот(а/ы/)», «N раз(а/)» — с правильным склонением. */
    fun cells(count: Int): String {
        val mod100 = count % 100
        val mod10 = count % 10
        val word = when {
            // The teens check runs first, so 12 gives "сот" while 22 gives "соты".
            mod100 in 11..14 -> "сот"
            mod10 == 1 -> "сота"
            mod10 in 2..4 -> "соты"
            else -> "сот"
        }
        return "$count $word"
    }

    fun times(count: Int): String {
        val mod100 = count % 100
        val mod10 = count % 10
        val word = when {
            // Negative counts give a negative remainder, so they fall through to "раз".
            mod100 in 11..14 -> "раз"
            mod10 == 1 -> "раз"
            mod10 in 2..4 -> "раза"
            else -> "раз"
        }
        return "$count $word"
    }
}
