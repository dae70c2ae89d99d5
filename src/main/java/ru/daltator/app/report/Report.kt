/*
 * Turns one check's device facts, measurement and assessment into a plain-text Russian report and
 * a short subject line. toText builds the report as a list of sections: header, verdict, optional
 * advice and findings, then the network, cell, neighbour, probe and device blocks, and a closing
 * note. Each section helper returns a heading followed by lines formatted with TextWrap.bullet.
 * The cell and neighbour helpers return null when they have nothing to show, and toText then
 * leaves that section out.
 */
package ru.daltator.app.report

import ru.daltator.app.rules.Assessment
import ru.daltator.app.rules.CellFact
import ru.daltator.app.rules.Fmt
import ru.daltator.app.rules.Measurement
import ru.daltator.app.rules.PingFact
import ru.daltator.app.rules.Tech

/**
 * Текстовый отчёт о проверке мобильного интернета: вывод, советы, сеть, сота, пробы и устройство.
 * Весь текст на русском языке.
 */
data class Report(
    val device: DeviceFacts,
    val measurement: Measurement,
    val assessment: Assessment,
    val spot: Spot?,
) {
    /**
     * Joins the verdict title with device.whenText in parentheses, so the subject and the report
     * header carry the same time text.
     */
    fun subject(): String =
        "Мобильный интернет: ${assessment.verdict.title} (${device.whenText})"

    /**
     * Sections are collected in display order, and the optional ones are added only when they have
     * content, so no empty heading appears.
     */
    fun toText(): String {
        val f = assessment.facts
        val parts = mutableListOf<String>()

        parts += "ПРОВЕРКА МОБИЛЬНОГО ИНТЕРНЕТА — ${device.whenText}"

        parts += buildString {
            append("ВЫВОД: ${assessment.verdict.title}\n")
            append(TextWrap.wrap(
                "${assessment.subtitle}. Полнота проверки: ${f.confidence.label}."
            ))
        }

        // withIndex counts from 0, so i + 1 numbers the advice items 1, 2, 3 in the text.
        if (assessment.advice.isNotEmpty()) {
            parts += "ЧТО СДЕЛАТЬ\n" + assessment.advice.withIndex().joinToString("\n") { (i, a) ->
                TextWrap.listItem(i + 1, a.text)
            }
        }

        if (assessment.findings.isNotEmpty()) {
            parts += "ЧТО ИЗМЕРЕНО\n" + assessment.findings.joinToString("\n") { TextWrap.bullet(it) }
        }

        parts += network()
        cell()?.let { parts += it }
        neighbours()?.let { parts += it }
        parts += probes()
        parts += device()
        parts += TextWrap.wrap(
            "Отчёт составлен приложением «Проверка мобильного интернета». " +
            "Этот текст ушёл туда, куда его отправил владелец телефона."
        )

        // Sections are separated by a blank line, while lines inside a section are joined with a
        // single newline.
        return parts.joinToString("\n\n")
    }

    private fun network(): String {
        val l = mutableListOf<String>()
        l += TextWrap.bullet("Оператор: ${measurement.operator ?: "не определён"}")
        // The network code is printed only when both parts are known, as mcc-mnc, for example
        // 250-01.
        if (measurement.mcc != null && measurement.mnc != null)
            l += TextWrap.bullet("Код сети: ${measurement.mcc}-${measurement.mnc}")
        l += TextWrap.bullet("Технология: ${measurement.tech.label}")
        // The system's own technology name is shown only when it differs from the measured tech
        // label, ignoring case, so the same name never appears twice.
        measurement.displayTech?.let { disp ->
            if (!disp.equals(measurement.tech.label, ignoreCase = true))
                l += TextWrap.bullet("Система показывает: $disp")
        }
        if (measurement.roaming) l += TextWrap.bullet("Роуминг: да")
        if (measurement.wifiConnected)
            l += TextWrap.bullet("Телефон был в Wi-Fi; замер шёл через мобильную сеть")
        if (!measurement.cellularUsed)
            l += TextWrap.bullet("ВНИМАНИЕ: мобильную сеть поднять не удалось")
        return "СЕТЬ\n" + l.joinToString("\n")
    }

    private fun cell(): String? {
        // With no cell fact this returns null and toText skips the section. It also returns null
        // when every field below is absent.
        val cell = measurement.cell ?: return null
        val l = mutableListOf<String>()
        cell.ci?.let { l += TextWrap.bullet("Идентификатор соты: $it") }
        cell.enb?.let { l += TextWrap.bullet("Вышка (eNB): $it, сектор ${cell.sector}") }
        cell.tac?.let { l += TextWrap.bullet("Зона (TAC): $it") }
        cell.pci?.let { l += TextWrap.bullet("Физический номер соты (PCI): $it") }
        cell.arfcn?.let { l += TextWrap.bullet("Частотный канал: $it${bandSuffix(cell)}") }
        // Zero or negative widths are skipped. Kilohertz are integer-divided, so 20000 kHz prints
        // as 20 МГц and 1400 kHz as 1 МГц.
        cell.bandwidthKhz?.takeIf { it > 0 }?.let {
            l += TextWrap.bullet("Ширина полосы: ${it / 1000} МГц")
        }
        cell.rsrp?.let { l += TextWrap.bullet("Уровень: ${Fmt.dbm(it)}") }
        cell.rsrq?.let { l += TextWrap.bullet("RSRQ: ${Fmt.db(it.toDouble())}") }
        cell.sinr?.let { l += TextWrap.bullet("SINR: ${Fmt.db(it)}") }
        cell.rssi?.let { l += TextWrap.bullet("RSSI: ${Fmt.dbm(it)}") }
        // The bar count from the measurement takes precedence, and the cell's own level is used
        // only when that count is null.
        val bars = measurement.bars ?: cell.level
        bars?.let { l += TextWrap.bullet("Шкала телефона: $it из 4") }
        measurement.nrRsrp?.let {
            l += TextWrap.bullet("Уровень 5G (NR): ${Fmt.dbm(it)}; сота выше — LTE-якорь")
        }
        cell.distanceKm?.let {
            l += TextWrap.bullet("Расстояние до вышки (по TA): ~${Fmt.one(it)} км")
        }
        return if (l.isEmpty()) null else "СОТА\n" + l.joinToString("\n")
    }

    /**
     * Returns an empty suffix without a band. Band 3 gives " (диапазон 3)" appended after the
     * channel number.
     */
    private fun bandSuffix(c: CellFact): String =
        c.band?.let { " (диапазон $it)" } ?: ""

    private fun neighbours(): String? {
        // Only the first six neighbours in list order are reported. An empty list yields null, so
        // the section is omitted.
        val ns = measurement.neighbors.take(6)
        if (ns.isEmpty()) return null

        // Each neighbour lists only its known values after its tech label. A neighbour with none
        // of them prints just the label and a colon.
        val lines = ns.map { n ->
            val bits = mutableListOf<String>()
            n.pci?.let { bits += "PCI $it" }
            n.arfcn?.let { bits += "канал $it" }
            n.rsrp?.let { bits += Fmt.dbm(it) }
            n.sinr?.let { bits += "SINR ${Fmt.db(it)}" }
            TextWrap.bullet("${n.tech.label}: ${bits.joinToString(", ")}")
        }
        return "СОСЕДНИЕ СОТЫ\n" + lines.joinToString("\n")
    }

    private fun probes(): String {
        val l = mutableListOf<String>()

        // Задержка
        l += pingLine(measurement.ping)

        // DNS
        measurement.dnsMs?.let { dns ->
            val note = if (measurement.dnsOk == true) "" else " (не удалось)"
            // The failure note is added unless dnsOk is exactly true, so a null result is also
            // reported as a failure.
            l += TextWrap.bullet("DNS: $dns мс$note")
        }

        // Закачка
        when {
            measurement.download == null ->
                l += TextWrap.bullet("Закачка: не проводилась")
            measurement.download.ok -> {
                val d = measurement.download
                l += TextWrap.bullet(
                    "Закачка: ${Fmt.mbps(d.mbps)}, ${d.bytes / 1024} КБ, " +
                    "первый байт через ${d.ttfbMs} мс"
                )
            }
            else ->
                l += TextWrap.bullet("Закачка не прошла: ${measurement.download.error ?: "без объяснения"}")
        }

        // Отдача
        measurement.upload?.let { u ->
            if (u.ok)
                l += TextWrap.bullet("Отдача: ${Fmt.mbps(u.mbps)}, ${u.bytes / 1024} КБ")
            else
                l += TextWrap.bullet("Отдача не прошла: ${u.error ?: "без объяснения"}")
        }

        // Milliseconds are truncated to whole seconds: 12999 ms prints as 12 с.
        l += TextWrap.bullet("Длительность проверки: ${measurement.durationMs / 1000} с")

        return "ПРОБЫ\n" + l.joinToString("\n")
    }

    /**
     * Picks one of three lines: not measured when null, no answer with the number of probes sent,
     * or average, range, jitter and loss when answered.
     */
    private fun pingLine(p: PingFact?): String {
        if (p == null)
            return TextWrap.bullet("Задержка: не измерялась")
        if (!p.answered)
            return TextWrap.bullet(
                "Задержка: сервер не ответил (${p.sent} проб, способ ${p.method})"
            )
        return TextWrap.bullet(
            "Задержка: ${Fmt.ms(p.avgMs)} (от ${Fmt.ms(p.minMs)} до ${Fmt.ms(p.maxMs)}), " +
            "разброс ${Fmt.ms(p.jitterMs)}, потери ${Fmt.pct(p.lossPct)}, способ ${p.method}"
        )
    }

    private fun device(): String {
        val l = mutableListOf<String>()
        l += TextWrap.bullet("Телефон: ${device.model}")
        l += TextWrap.bullet("Android ${device.androidRelease} (API ${device.androidSdk})")
        l += TextWrap.bullet("Приложение: ${device.appVersion}")
        // The sample count line appears only when at least one signal sample was recorded.
        if (measurement.samples.isNotEmpty())
            l += TextWrap.bullet("Замеров сигнала: ${measurement.samples.size}")
        return "ПРОВЕРЯЛ\n" + l.joinToString("\n")
    }

    companion object {
        /**
         * Holds the five cellular technologies in one set, reachable without a Report instance.
         */
        val CELL_TECHS = setOf(Tech.NR, Tech.NR_NSA, Tech.LTE, Tech.WCDMA, Tech.GSM)
    }
}
