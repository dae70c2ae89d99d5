/*
 * Turns raw ping text into round-trip times and packet counts: each line is checked for a probe
 * reply, duplicate replies are skipped, and the whole text is searched once for the summary.
 */
package ru.daltator.app.net

/**
 * Разбор вывода `ping`.
 */
object PingParser {
    private val PROBE = Regex("""icmp_seq=(\d+).*?time[=<]\s*([0-9]+(?:[.,][0-9]+)?)\s*ms""")
    private val SUMMARY = Regex("""(\d+)\s+packets transmitted,\s*(\d+)\s*(?:packets\s+)?received""")

    data class Parsed(val rtts: List<Double>, val transmitted: Int?, val received: Int?)

    fun parse(output: String): Parsed {
        val rtts = mutableListOf<Double>()
        for (line in output.lineSequence()) {
            if ("DUP!" in line) continue
            val m = PROBE.find(line) ?: continue
            // A decimal comma becomes a point, so "time=12,5 ms" yields 12.5.
            m.groupValues[2].replace(',', '.').toDoubleOrNull()?.let { rtts += it }
        }
        val summary = SUMMARY.find(output)
        return Parsed(
            rtts = rtts,
            transmitted = summary?.groupValues?.get(1)?.toIntOrNull(),
            received = summary?.groupValues?.get(2)?.toIntOrNull(),
        )
    }
}
