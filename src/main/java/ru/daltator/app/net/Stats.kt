/*
 * Summary statistics over repeated measurements: series and medianInt return null on empty input,
 * and lossPct gives 0.0 when nothing was sent.
 */
package ru.daltator.app.net

object Stats {

    fun series(values: List<Double>): Series? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // Jitter uses the original order, not the sorted one, so [10, 30, 20] gives (20 + 10) / 2
        // = 15.
        val jitter = if (values.size < 2) 0.0
        else (1 until values.size).sumOf { kotlin.math.abs(values[it] - values[it - 1]) } / (values.size - 1)
        return Series(
            min = sorted.first(),
            avg = values.average(),
            max = sorted.last(),
            median = median(sorted),
            jitter = jitter,
        )
    }

    fun medianInt(values: List<Int>): Int? {
        if (values.isEmpty()) return null
        val s = values.sorted()
        val m = s.size / 2
        // Integer division truncates the even-size midpoint, so [1, 2] gives 1.
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    private fun median(sorted: List<Double>): Double {
        val m = sorted.size / 2
        // An even size averages the two middle values, so [1, 2, 3, 4] gives 2.5.
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }

    /** Процент потерь по посланным/полученным. */
    fun lossPct(sent: Int, received: Int): Double =
        if (sent <= 0) 0.0 else (sent - received) * 100.0 / sent
}
