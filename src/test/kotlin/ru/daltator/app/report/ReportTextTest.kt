/*
 * Renders Report.toText for measurements built by the builders of the rules tests, and checks the
 * layout of the result. It checks that sections are separated by blank lines and come in a fixed
 * order, and which optional sections disappear. It also checks the exact wording of network, cell,
 * neighbour and probe lines. The helpers text, section and headings all split on blank lines, so a
 * change to the section separator or to the closing line breaks every test here.
 */
package ru.daltator.app.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.daltator.app.rules.Assessment
import ru.daltator.app.rules.CellFact
import ru.daltator.app.rules.Measurement
import ru.daltator.app.rules.NeighborFact
import ru.daltator.app.rules.RulesEngine
import ru.daltator.app.rules.Tech
import ru.daltator.app.rules.cellOf
import ru.daltator.app.rules.measurementOf
import ru.daltator.app.rules.pingOf

class ReportTextTest {

    /**
     * The last value reappears after the dash in the title heading that the order tests compare.
     */
    private val device = DeviceFacts("Pixel 7", "14", 34, "1.0.11", "1 мая 12:00")

    /**
     * The assessment defaults to the real RulesEngine result, so a test can pass a hand-edited one
     * instead; the last Report argument is null throughout.
     */
    private fun text(m: Measurement, a: Assessment = RulesEngine.evaluate(m)) = Report(device, m, a, null).toText()

    /** The lines of one section, with wrapped continuation lines joined back. */
    private fun section(m: Measurement, heading: String) = text(m).split("\n\n")
        .firstOrNull { it.startsWith("$heading\n") }.orEmpty().replace(Regex("\n +"), " ").lines()

    /**
     * Membership is by whole line, so each expected string must equal a full bullet line after
     * continuation lines are rejoined.
     */
    private fun assertHas(lines: List<String>, vararg expected: String) {
        for (line in expected) assertTrue(line, line in lines)
    }

    private fun headings(text: String): List<String> {
        val parts = text.split("\n\n")
        // The last block must be the closing sign-off, which is then dropped. Each heading is cut
        // at the first newline and at ": ", so a block starting with "ВЫВОД: ..." counts as ВЫВОД.
        assertTrue(parts.last().startsWith("Отчёт составлен приложением"))
        return parts.dropLast(1).map { it.substringBefore('\n').substringBefore(": ") }
    }

    @Test
    fun sectionsComeInFixedOrder() {
        // Download 3.0 on its own gives the tariff-limit verdict, as in the rules tests, and the
        // one neighbour makes the neighbour section appear.
        val m = measurementOf(down = 3.0).copy(neighbors = listOf(NeighborFact(Tech.LTE, 7, 1300, -100, -12, 4.0)))
        val report = text(m)
        assertEquals(listOf("ПРОВЕРКА МОБИЛЬНОГО ИНТЕРНЕТА — 1 мая 12:00", "ВЫВОД", "ЧТО СДЕЛАТЬ", "ЧТО ИЗМЕРЕНО",
            "СЕТЬ", "СОТА", "СОСЕДНИЕ СОТЫ", "ПРОБЫ", "ПРОВЕРЯЛ"), headings(report))
        assertTrue(report.contains("ВЫВОД: Похоже на ограничение тарифа\n"))
        // Newlines are turned into spaces first because this sentence may be wrapped over two
        // lines.
        assertTrue(report.replace('\n', ' ').contains("Полнота проверки: часть проб не прошла."))
        assertTrue(report.contains("ЧТО СДЕЛАТЬ\n1. Проверьте остаток пакета"))
    }

    @Test
    fun optionalSectionsAreDropped() {
        // A cell whose fields are all null, with bandwidth 0, must drop the cell section just as a
        // missing cell does. With advice and findings cleared, only the title, verdict, network,
        // probes and sign-off sections remain.
        val emptyCell = CellFact(Tech.LTE, null, null, null, null, null, 0, null, null, null, null, null, null)
        for (m in listOf(measurementOf(cell = null), measurementOf(cell = emptyCell))) {
            val quiet = RulesEngine.evaluate(m).copy(advice = emptyList(), findings = emptyList())
            assertEquals(listOf("ПРОВЕРКА МОБИЛЬНОГО ИНТЕРНЕТА — 1 мая 12:00", "ВЫВОД", "СЕТЬ", "ПРОБЫ", "ПРОВЕРЯЛ"),
                headings(text(m, quiet)))
        }
    }

    @Test
    fun networkSection() {
        // The network code is written as mcc-mnc. The technology label and the name the system
        // displays go on separate lines, and the roaming line appears when roaming is true.
        assertEquals(listOf("СЕТЬ", "· Оператор: MTS", "· Код сети: 250-01", "· Технология: 4G (LTE)",
            "· Система показывает: LTE+", "· Роуминг: да"), section(measurementOf(roaming = true).copy(displayTech = "LTE+"), "СЕТЬ"))

        // With either mcc or mnc missing, the code line is left out.
        for (m in listOf(measurementOf().copy(mnc = null), measurementOf().copy(mcc = null)))
            assertFalse(section(m, "СЕТЬ").any { it.startsWith("· Код сети") })
        // A displayed name equal to the technology label when case is ignored is not repeated, and
        // with roaming off there is no roaming line. That leaves the heading plus operator, code
        // and technology: 4 lines.
        assertEquals(4, section(measurementOf().copy(displayTech = "4g (lte)"), "СЕТЬ").size)
    }

    @Test
    fun atMostSixNeighboursAreListed() {
        // Eight neighbours with falling signal, from -101 to -108; only the first one has SINR.
        val ns = (1..8).map { NeighborFact(Tech.LTE, it, 1300, -100 - it, null, if (it == 1) 2.5 else null) }
        val listed = section(measurementOf().copy(neighbors = ns), "СОСЕДНИЕ СОТЫ").drop(1)
        // Only the first six are listed, so PCI 7 and 8 are dropped. The SINR part appears only
        // when present and uses a decimal comma.
        assertEquals(6, listed.size)
        assertEquals("· 4G (LTE): PCI 1, канал 1300, -101 дБм, SINR 2,5 дБ", listed.first())
        assertEquals("· 4G (LTE): PCI 6, канал 1300, -106 дБм", listed.last())
    }

    @Test
    fun cellAndProbeLines() {
        // cellOf's cell id is 0x12345_07, and the expected eNB line fits splitting it into 0x12345
        // and sector 7, its low byte.
        val m = measurementOf(cell = cellOf(bandwidthKhz = 1400, level = 2, ta = 10))
        // 1400 kHz shows as whole megahertz (1), and TA 10 shows as about 0,8 km with a decimal
        // comma.
        assertHas(section(m, "СОТА"), "· Вышка (eNB): ${0x12345}, сектор 7", "· Ширина полосы: 1 МГц",
            "· Шкала телефона: 2 из 4", "· Расстояние до вышки (по TA): ~0,8 км")
        // The probe lines come from pingOf's defaults: average 40, range 35 to 45, jitter 5. The
        // 3,000,000 downloaded bytes show as 2929 КБ, which is 3,000,000/1024 truncated, and
        // 20,500 ms shows as 20 s.
        assertHas(section(m, "ПРОБЫ"), "· Задержка: 40 мс (от 35 мс до 45 мс), разброс 5 мс, потери 0 %, способ icmp",
            "· Закачка: 25 Мбит/с, 2929 КБ, первый байт через 120 мс", "· Длительность проверки: 20 с")

        // Given bars override the reported level on the phone-scale line (4 rather than level 2),
        // and bandwidth 0 removes the bandwidth line.
        val barsWin = section(measurementOf(cell = cellOf(bandwidthKhz = 0, level = 2), bars = 4), "СОТА")
        assertTrue("· Шкала телефона: 4 из 4" in barsWin)
        assertFalse(barsWin.any { it.startsWith("· Ширина полосы") })

        // A failed download shows downOf's error text, and a ping with no replies reports the
        // number sent. The DNS line keeps its time and adds a failure note when dnsOk is false.
        val failed = section(measurementOf(down = null, ping = pingOf(received = 0)).copy(dnsOk = false), "ПРОБЫ")
        assertHas(failed, "· Закачка не прошла: timeout", "· Задержка: сервер не ответил (10 проб, способ icmp)",
            "· DNS: 50 мс (не удалось)")
        // Probes that never ran get "not done" lines for download and ping, while a null DNS time
        // drops the DNS line entirely.
        val skipped = section(measurementOf(download = null, ping = null, dnsMs = null), "ПРОБЫ")
        assertHas(skipped, "· Закачка: не проводилась", "· Задержка: не измерялась")
        assertFalse(skipped.any { it.startsWith("· DNS") })
    }
}
