/*
 * Checks the net package's parsing and statistics helpers against fixed inputs. PingParser is fed
 * ping console output, and Stats gets latency series, integer medians and loss percentages. Bands
 * gets channel numbers for four radio technologies. Each test builds its inputs inline and
 * compares results with assertEquals or assertNull.
 */
package ru.daltator.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetParsersTest {

    @Test
    fun pingParserReadsRepliesAndSummary() {
        val out = """
            64 bytes from 8.8.8.8: icmp_seq=1 ttl=117 time=12.3 ms
            64 bytes from 8.8.8.8: icmp_seq=1 ttl=117 time=14.0 ms (DUP!)
            64 bytes from 8.8.8.8: icmp_seq=2 ttl=117 time=9,5 ms
            64 bytes from 8.8.8.8: icmp_seq=3 ttl=117 time<1 ms
            From 10.0.0.1 icmp_seq=4 Destination Host Unreachable
            64 bytes from 8.8.8.8: icmp_seq=5 ttl=117 time=120 ms
            --- 8.8.8.8 ping statistics ---
            6 packets transmitted, 4 received, +1 duplicates, 33% packet loss, time 5006ms
        """.trimIndent()
        // The expected list shows the rules the parser must keep. The (DUP!) reply is left out,
        // the comma decimal 9,5 reads as 9.5, and time<1 counts as 1.0. The unreachable line adds
        // nothing. The counts 6 and 4 come from the summary line, not from counting the replies.
        assertEquals(PingParser.Parsed(listOf(12.3, 9.5, 1.0, 120.0), 6, 4), PingParser.parse(out))
        // A summary worded "packets received", with no reply lines, must still give the counts 3
        // and 0.
        assertEquals(PingParser.Parsed(emptyList(), 3, 0),
            PingParser.parse("3 packets transmitted, 0 packets received, 100% packet loss"))
        // Output with neither replies nor a summary gives null for both counts, not zero.
        assertEquals(PingParser.Parsed(emptyList(), null, null), PingParser.parse("connect: Network is unreachable"))
    }

    @Test
    fun statsSeries() {
        // The expected jitter fits the mean absolute step between consecutive values in input
        // order: |30-10|=20 and |20-30|=10 average to 15. For the even case the steps 30, 20 and
        // 10 average to 20. The median is taken from the sorted values.
        val odd = Stats.series(listOf(10.0, 30.0, 20.0))!!
        assertEquals(Series(min = 10.0, avg = 20.0, max = 30.0, median = 20.0, jitter = 15.0), odd)
        val even = Stats.series(listOf(40.0, 10.0, 30.0, 20.0))!!
        assertEquals(25.0, even.median, 0.0)
        assertEquals(20.0, even.jitter, 1e-9)
        assertEquals(0.0, Stats.series(listOf(7.0))!!.jitter, 0.0)
        assertNull(Stats.series(emptyList()))

        // Both even cases fit the mean of the two middle values truncated toward zero, as Kotlin
        // integer division does: (3+4)/2 = 3 and (-101-100)/2 = -100.
        assertEquals(3, Stats.medianInt(listOf(5, 1, 3)))
        assertEquals(3, Stats.medianInt(listOf(4, 3)))
        assertEquals(-100, Stats.medianInt(listOf(-100, -101)))
        assertNull(Stats.medianInt(emptyList()))

        // Loss is lost over sent in percent, so 3 lost of 10 gives 30. A zero or negative sent
        // count gives 0 instead of dividing by zero.
        assertEquals(30.0, Stats.lossPct(10, 7), 1e-9)
        assertEquals(100.0, Stats.lossPct(4, 0), 0.0)
        assertEquals(0.0, Stats.lossPct(0, 0), 0.0)
        assertEquals(0.0, Stats.lossPct(-1, 0), 0.0)
    }

    @Test
    fun bandLookups() {
        // Pairs sit on range edges, so each range's upper bound is inclusive: 599 is still B1
        // while 600 gives null, and 41589 is B41 while 41590 is outside.
        val lte = mapOf(599 to "B1 (2100 МГц)", 600 to null, 1200 to "B3 (1800 МГц)", 1949 to "B3 (1800 МГц)",
            3450 to "B8 (900 МГц)", 6300 to "B20 (800 МГц)", 41589 to "B41 (2500 МГц, TDD)", 41590 to null)
        for ((ch, name) in lte) assertEquals("LTE $ch", name, Bands.lte(ch))
        val nr = mapOf(151600 to "n28 (700 МГц)", 370000 to "n3 (1800 МГц)", 500000 to "n41 (2500 МГц)", 632628 to "n78 (3500 МГц)",
            653334 to null, 733333 to "n79 (4700 МГц)")
        for ((ch, name) in nr) assertEquals("NR $ch", name, Bands.nr(ch))
        val umts = mapOf(10562 to "B1 (2100 МГц)", 10838 to "B1 (2100 МГц)", 10839 to null, 3000 to "B8 (900 МГц)")
        for ((ch, name) in umts) assertEquals("UMTS $ch", name, Bands.wcdma(ch))
        val gsm = mapOf(1 to "GSM 900", 124 to "GSM 900", 125 to null, 512 to "GSM 1800", 885 to "GSM 1800",
            886 to null, 975 to "GSM 900")
        for ((ch, name) in gsm) assertEquals("GSM $ch", name, Bands.gsm(ch))
        // Null, zero and negative channels give null from all four lookups.
        for (bad in listOf(null, 0, -5)) {
            assertNull(Bands.lte(bad)); assertNull(Bands.nr(bad)); assertNull(Bands.wcdma(bad)); assertNull(Bands.gsm(bad))
        }
    }
}
