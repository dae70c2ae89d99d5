/*
 * Tests RulesEngine on Measurement values made by the builders in this file, which ReportTextTest
 * imports as well. measurementOf describes a healthy LTE check and each parameter bends one input,
 * so a case states only what differs from it. The tests cover verdict priority, signal grades per
 * technology, and lifting a grade by the phone's bars. They also cover the thresholds behind the
 * facts, confidence levels, and the advice list that evaluate attaches, including its order and
 * duplicates.
 */
package ru.daltator.app.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.daltator.app.net.Stats
import ru.daltator.app.rules.AdviceId.*
import ru.daltator.app.rules.SignalGrade.*
import ru.daltator.app.rules.Verdict.*

internal fun cellOf(
    rsrp: Int? = -85, sinr: Double? = 15.0, tech: Tech = Tech.LTE, ci: Long? = 0x12345_07,
    bandwidthKhz: Int? = 20000, level: Int? = null, ta: Int? = null,
) = CellFact(tech, ci, 7001, 123, 1300, "B3 (1800 МГц)", bandwidthKhz, rsrp, -11, sinr, -70, level, ta)

/**
 * Min and max sit 5 below and above the average, and loss comes from the real Stats.lossPct. Every
 * received reply gets the average time, so received = 0 gives an empty list of times.
 */
internal fun pingOf(avg: Double = 40.0, jitter: Double = 5.0, sent: Int = 10, received: Int = sent) =
    PingFact("icmp", sent, received, avg - 5, avg, avg + 5, jitter, Stats.lossPct(sent, received), List(received) { avg })

/**
 * A null speed gives a failed download with the error "timeout"; otherwise the download takes 120
 * ms to the first byte and carries 3,000,000 bytes.
 */
internal fun downOf(mbps: Double?) =
    if (mbps == null) DownloadFact(false, 0.0, 0, 0, "timeout") else DownloadFact(true, mbps, 120, 3_000_000, null)

/** A healthy LTE check (verdict OK); every parameter bends one input. */
internal fun measurementOf(
    tech: Tech = Tech.LTE, cell: CellFact? = cellOf(tech = tech), samples: List<Sample> = emptyList(),
    down: Double? = 25.0, download: DownloadFact? = downOf(down), ping: PingFact? = pingOf(),
    dnsMs: Long? = 50, bars: Int? = null, nrRsrp: Int? = null, cellChanges: Int = 0,
    simReady: Boolean = true, dataEnabled: Boolean = true, roaming: Boolean = false,
    cellularUsed: Boolean = true, sharing: Boolean = true,
    location: Boolean = true, locationOn: Boolean = true, phoneState: Boolean = true,
) = Measurement(
    "MTS", "250", "01", tech, null, roaming, simReady, dataEnabled, cellularUsed, false,
    cell, cellChanges, bars, nrRsrp, true, emptyList(), samples, ping, dnsMs, dnsMs?.let { true },
    download, UploadFact(true, 8.0, 1_000_000, null), sharing, location, locationOn, phoneState, 20_500,
)

private fun lte(rsrp: Int?, sinr: Double? = 15.0) = cellOf(rsrp = rsrp, sinr = sinr)
/**
 * The samples differ only in index and RSRP; every other field is the same fixed value.
 */
private fun rsrpSamples(vararg rsrp: Int) = rsrp.mapIndexed { i, r -> Sample(i, r, null, 3, 1L) }

class RulesEngineTest {

    private fun adviceIds(m: Measurement) = RulesEngine.evaluate(m).advice.map { it.id }

    @Test
    fun verdictBranchOrder() {
        val edge = lte(-111)
        val wcdma = cellOf(-80, tech = Tech.WCDMA)
        // Each pair maps a measurement to its expected verdict and to a fragment of the subtitle,
        // and neighbouring cases show which condition wins. With SIM and data on, NO_DATA needs
        // both probes to fail: a failed download alone stays OK. A POOR cell (-105) gives
        // WEAK_SIGNAL only with low speed, while an EDGE cell (-111) does so even at 50 Mbps. Two
        // cell changes give CELL_EDGE only with low speed, and lose to WEAK_SIGNAL. On LTE, 3 Mbps
        // gives THROTTLED, but 6 Mbps, or 3 Mbps with a 150 ms ping, gives CONGESTED.
        val cases = listOf(
            measurementOf(cell = null, download = null, ping = null, simReady = false) to (INSUFFICIENT to "не отдала"),
            measurementOf(cell = null, download = null) to (OK to "измерить не"),
            measurementOf(cell = edge, simReady = false) to (NO_DATA to "SIM"),
            measurementOf(cell = edge, dataEnabled = false) to (NO_DATA to "выключены"),
            measurementOf(cell = edge, down = null, ping = pingOf(received = 0), roaming = true) to (NO_DATA to "в роуминге"),
            measurementOf(down = null, ping = pingOf(received = 0)) to (NO_DATA to "зарегистрирована"),
            measurementOf(down = null) to (OK to "измерить не"),
            measurementOf(download = null, ping = null) to (OK to "измерить не"),
            measurementOf(cell = edge, down = 50.0) to (WEAK_SIGNAL to "на грани"),
            measurementOf(cell = lte(-105), down = 5.0) to (WEAK_SIGNAL to "слабый"),
            measurementOf(cell = lte(-105)) to (OK to "соответствует"),
            measurementOf(cell = lte(-105), down = 5.0, cellChanges = 2) to (WEAK_SIGNAL to "слабый"),
            measurementOf(down = 5.0, cellChanges = 2) to (CELL_EDGE to "перескакивает"),
            measurementOf(cellChanges = 2) to (OK to "соответствует"),
            measurementOf(Tech.WCDMA, cell = wcdma, down = 1.0) to (OLD_NETWORK to "3G (UMTS)"),
            measurementOf(Tech.WCDMA, cell = wcdma, down = 4.0) to (OK to "замечаний"),
            measurementOf(down = 3.0) to (THROTTLED to "потолок"),
            measurementOf(down = 3.0, ping = pingOf(avg = 150.0)) to (CONGESTED to "много ниже"),
            measurementOf(down = 6.0) to (CONGESTED to "много ниже"),
            measurementOf(cell = lte(-85, sinr = 2.0)) to (CONGESTED to "зашумлена"),
            measurementOf(ping = pingOf(sent = 20, received = 19)) to (CONGESTED to "теряются"),
            measurementOf(ping = pingOf(jitter = 61.0)) to (CONGESTED to "задержка"),
            measurementOf(cell = lte(-105, sinr = 2.0)) to (OK to "соответствует"),
        )
        // The list has no names, so the index in each message identifies the failing case.
        for ((i, case) in cases.withIndex()) {
            val (m, expected) = case
            val a = RulesEngine.evaluate(m)
            assertEquals("case $i", expected.first, a.verdict)
            assertTrue("case $i: ${a.subtitle}", expected.second in a.subtitle)
        }
    }

    @Test
    fun gradeBoundariesPerTechnology() {
        // Each pair sits on a grade boundary. On the LTE scale the grades end at -80, -90, -100
        // and -110, and everything below -110 is EDGE.
        val lteScale = listOf(-80 to EXCELLENT, -81 to GOOD, -90 to GOOD, -91 to FAIR, -100 to FAIR,
            -101 to POOR, -110 to POOR, -111 to EDGE, -140 to EDGE)
        // NR, NR_NSA and UNKNOWN share the LTE scale. WCDMA runs 5 dB higher, so -75 is its
        // EXCELLENT bound, and GSM runs 10 dB higher, with -70 as that bound.
        val scales = mapOf(
            Tech.LTE to lteScale, Tech.NR to lteScale, Tech.NR_NSA to lteScale, Tech.UNKNOWN to lteScale,
            Tech.WCDMA to listOf(-75 to EXCELLENT, -76 to GOOD, -85 to GOOD, -86 to FAIR, -95 to FAIR,
                -96 to POOR, -105 to POOR, -106 to EDGE),
            Tech.GSM to listOf(-70 to EXCELLENT, -71 to GOOD, -80 to GOOD, -81 to FAIR, -90 to FAIR,
                -91 to POOR, -100 to POOR, -101 to EDGE),
        )
        for ((tech, points) in scales) {
            for ((rsrp, grade) in points) assertEquals("$tech $rsrp", grade, RulesEngine.gradeOf(tech, rsrp))
            // A missing value gives UNKNOWN on every technology.
            assertEquals(UNKNOWN, RulesEngine.gradeOf(tech, null))
        }
    }

    @Test
    fun barsLiftTheGradeButNeverLowerIt() {
        // Each triple is measured grade, bars and expected grade. Four bars raise POOR or EDGE to
        // GOOD, three bars raise EDGE to FAIR, and two bars change nothing. A better measured
        // grade is kept, as is UNKNOWN.
        val cases = listOf(
            Triple(POOR, 4, GOOD), Triple(EDGE, 4, GOOD), Triple(EXCELLENT, 4, EXCELLENT),
            Triple(EDGE, 3, FAIR), Triple(GOOD, 3, GOOD), Triple(EDGE, 2, EDGE),
            Triple(POOR, null, POOR), Triple(UNKNOWN, 4, UNKNOWN),
        )
        for ((measured, bars, expected) in cases)
            assertEquals("$measured/$bars", expected, RulesEngine.reconcileWithBars(measured, bars))

        // In a full evaluation, -115 dBm with 4 bars ends as GOOD, sets barsDisagree and adds a
        // finding. The verdict stays OK despite the edge-level reading.
        val lifted = RulesEngine.evaluate(measurementOf(cell = lte(-115), bars = 4))
        assertEquals(GOOD, lifted.facts.grade)
        assertTrue(lifted.facts.barsDisagree)
        assertEquals(OK, lifted.verdict)
        assertTrue(lifted.findings.any { it.startsWith("Шкала телефона выше") })
        // On NR_NSA with an NR RSRP given, the finding says instead that the bars follow 5G.
        val nsa = RulesEngine.evaluate(measurementOf(Tech.NR_NSA, cell = lte(-115), bars = 4, nrRsrp = -95))
        assertTrue(nsa.findings.any { it.startsWith("Палки нарисованы по 5G") })
        // A GOOD reading with 4 bars is not lifted, so it does not count as a disagreement.
        assertFalse(RulesEngine.facts(measurementOf(cell = lte(-85), bars = 4)).barsDisagree)
    }

    @Test
    fun detectorThresholds() {
        fun f(m: Measurement) = RulesEngine.facts(m)
        // Each pair straddles a threshold. SINR below 3 is bad quality. An average above 250 or
        // jitter above 60 is bad latency, and both pass at exactly the limit. 1 lost of 20 (5%) is
        // bad loss while 4 of 100 is not. DNS above 300 ms is slow.
        assertFalse(f(measurementOf(cell = lte(-85, 3.0))).qualityBad)
        assertTrue(f(measurementOf(cell = lte(-85, 2.9))).qualityBad)
        assertFalse(f(measurementOf(ping = pingOf(avg = 250.0, jitter = 60.0))).latencyBad)
        assertTrue(f(measurementOf(ping = pingOf(avg = 250.5))).latencyBad)
        assertTrue(f(measurementOf(ping = pingOf(jitter = 60.5))).latencyBad)
        assertTrue(f(measurementOf(ping = pingOf(sent = 20, received = 19))).lossBad)
        assertFalse(f(measurementOf(ping = pingOf(sent = 100, received = 96))).lossBad)
        assertFalse(f(measurementOf(dnsMs = 300)).dnsSlow)
        assertTrue(f(measurementOf(dnsMs = 301)).dnsSlow)

        // With no replies, latency is null instead of an average, while loss is 100.
        val silent = f(measurementOf(ping = pingOf(received = 0)))
        assertEquals(null, silent.latencyMs)
        assertEquals(100.0, silent.lossPct!!, 1e-9)

        // NR expects 100 Mbps: low below 35, bad below 12; anything under 1 Mbps is bad on any tech.
        fun nr(down: Double) = f(measurementOf(Tech.NR, down = down))
        assertFalse(nr(35.0).speedLow); assertTrue(nr(35.0).speedFine)
        assertTrue(nr(34.9).speedLow); assertFalse(nr(34.9).speedFine)
        assertFalse(nr(12.0).speedBad); assertTrue(nr(11.9).speedBad)
        // GSM at 0.9 Mbps is bad and at 1.0 is not; WCDMA counts as fine from 10 Mbps.
        assertTrue(f(measurementOf(Tech.GSM, down = 0.9)).speedBad)
        assertFalse(f(measurementOf(Tech.GSM, down = 1.0)).speedBad)
        assertFalse(f(measurementOf(Tech.WCDMA, down = 9.9)).speedFine)
        assertTrue(f(measurementOf(Tech.WCDMA, down = 10.0)).speedFine)

        // Samples 12 dB apart (-90 to -102) count as unstable, while 11 dB apart do not.
        assertTrue(f(measurementOf(samples = rsrpSamples(-90, -102))).unstable)
        assertFalse(f(measurementOf(samples = rsrpSamples(-90, -101))).unstable)

        fun cis(vararg ci: Long) = ci.mapIndexed { i, c -> Sample(i, -85, null, 3, c) }
        // A cell change alone is not enough for cellHopping: ids 1, 2, 3 visit three cells and
        // count, while 1, 2, 1 returns to the first cell and does not.
        assertTrue(f(measurementOf(cellChanges = 1, samples = cis(1, 2, 3))).cellHopping)
        assertFalse(f(measurementOf(cellChanges = 1, samples = cis(1, 2, 1))).cellHopping)
    }

    @Test
    fun samplesMedianWinsOverTheCellSnapshot() {
        // The RSRP expected from these samples, -97, fits medianInt on the middle pair -100 and
        // -95, truncated toward zero. The samples, not the -70 cell snapshot, supply both values.
        val samples = listOf(-110, -100, -95, -90).mapIndexed { i, r -> Sample(i, r, listOf(1.0, 8.0, 2.0, 4.0)[i], 3, 1) }
        val sampled = RulesEngine.facts(measurementOf(cell = lte(-70, 30.0), samples = samples))
        assertEquals(-97 to 4.0, sampled.rsrp to sampled.sinr)
        // When no sample has an RSRP, both values fall back to the cell snapshot.
        val snapshot = RulesEngine.facts(measurementOf(cell = lte(-70, 30.0), samples = listOf(Sample(0, null, null, 3, 1))))
        assertEquals(-70 to 30.0, snapshot.rsrp to snapshot.sinr)
    }

    @Test
    fun confidence() {
        val eight = rsrpSamples(-85, -85, -85, -85, -85, -85, -85, -85)
        fun c(m: Measurement) = RulesEngine.facts(m).confidence
        // Eight samples, with cell, download and ping all present, give HIGH.
        assertEquals(Confidence.HIGH, c(measurementOf(samples = eight)))
        // Seven samples, a failed download or a silent ping each drop confidence to MEDIUM. A
        // missing cell, or a cell without RSRP and with no samples, gives LOW.
        assertEquals(Confidence.MEDIUM, c(measurementOf(samples = eight.drop(1))))
        assertEquals(Confidence.MEDIUM, c(measurementOf(samples = eight, down = null)))
        assertEquals(Confidence.MEDIUM, c(measurementOf(samples = eight, ping = pingOf(received = 0))))
        assertEquals(Confidence.LOW, c(measurementOf(samples = eight, cell = null)))
        assertEquals(Confidence.LOW, c(measurementOf(cell = lte(null))))
    }

    @Test
    fun adviceFollowsVerdictAndIsCappedAtEight() {
        // Every non-signal trigger at once. Eight ids come back in a fixed order, with
        // SEND_TO_OPERATOR last.
        val all = measurementOf(dataEnabled = false, roaming = true, location = false, phoneState = false,
            cellularUsed = false, sharing = false, dnsMs = 900)
        assertEquals(listOf(ENABLE_DATA, ROAMING_DISABLED, TOGGLE_AIRPLANE, CHECK_PACKAGE, LOCATION_NEEDED,
            PHONE_STATE_NEEDED, CELLULAR_NOT_USED, SEND_TO_OPERATOR), adviceIds(all))

        // An EDGE cell gets the signal advice plus an external antenna, while a POOR cell with low
        // speed gets the same list without it. In this test, every non-empty list except the bare
        // HELP_MAP case ends with SEND_TO_OPERATOR.
        assertEquals(listOf(MOVE_TO_WINDOW, GO_OUTSIDE, HAND_ON_ANTENNA, EXTERNAL_ANTENNA, SEND_TO_OPERATOR),
            adviceIds(measurementOf(cell = lte(-111))))
        assertEquals(listOf(MOVE_TO_WINDOW, GO_OUTSIDE, HAND_ON_ANTENNA, SEND_TO_OPERATOR),
            adviceIds(measurementOf(cell = lte(-105), down = 5.0)))
        assertEquals(listOf(STAND_STILL, LOCK_NETWORK_MANUALLY, SEND_TO_OPERATOR),
            adviceIds(measurementOf(down = 5.0, cellChanges = 2)))
        assertEquals(listOf(CHECK_PREFERRED_NETWORK, TOGGLE_AIRPLANE, SEND_TO_OPERATOR),
            adviceIds(measurementOf(Tech.GSM, cell = cellOf(-75, tech = Tech.GSM), down = 0.1)))
        assertEquals(listOf(CHECK_PACKAGE, CHECK_TARIFF_SPEED, SEND_TO_OPERATOR), adviceIds(measurementOf(down = 3.0)))
        assertEquals(listOf(RETRY_LATER, USE_WIFI, SEND_TO_OPERATOR), adviceIds(measurementOf(down = 6.0)))
        // A healthy check gets no advice. A check with nothing measured and sharing off gets only
        // HELP_MAP.
        assertEquals(emptyList<AdviceId>(), adviceIds(measurementOf()))
        assertEquals(listOf(HELP_MAP), adviceIds(measurementOf(cell = null, download = null, ping = null, sharing = false)))
    }

    @Test
    fun firstAdviceTextForAnIdWins() {
        // Low SINR plus a 900 ms DNS: both the congested verdict and slow DNS can raise
        // RETRY_LATER, yet it appears once, first, with the congestion text.
        val congested = RulesEngine.evaluate(measurementOf(cell = lte(-85, sinr = 2.0), dnsMs = 900)).advice
        assertEquals(listOf(RETRY_LATER, LOCK_NETWORK_MANUALLY, USE_WIFI, SEND_TO_OPERATOR), congested.map { it.id })
        assertTrue(congested[0].text.startsWith("Повторите"))

        // On an OK verdict, slow DNS alone brings RETRY_LATER with the measured time in its text.
        // Location off adds LOCATION_NEEDED asking to turn location on, but when permission is
        // missing too, a single entry asks for access instead.
        val ok = RulesEngine.evaluate(measurementOf(dnsMs = 900, locationOn = false)).advice
        assertEquals(listOf(RETRY_LATER, LOCATION_NEEDED), ok.map { it.id })
        assertTrue(ok[0].text.contains("(900 мс)"))
        assertTrue(ok[1].text.startsWith("Включите геолокацию"))
        assertTrue(RulesEngine.evaluate(measurementOf(location = false, locationOn = false))
            .advice.single().text.startsWith("Дайте доступ"))
    }
}
