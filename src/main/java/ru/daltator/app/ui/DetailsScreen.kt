/*
 * Builds a single scrolling screen of labelled lines from one Report, drawing raw values from its
 * measurement and derived values from its assessment facts. Sections run top to bottom: network,
 * cell, signal, probes, neighbour cells, location and device. Most optional values are checked for
 * null and their line is simply left out, so the screen shrinks to what was measured. The location
 * section shows only accuracy and age, and its note tells the user the coordinates are kept out of
 * the text.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daltator.app.report.Report
import ru.daltator.app.rules.Fmt

/** Полный набор фактов с единицами измерения. */
@Composable
fun DetailsScreen(report: Report) {
    // Raw measurement values feed the network, cell, probes and neighbour sections.
    val m = report.measurement
    // Assessment facts supply the median level, grade, spread and expected speed. The raw values
    // in m are not recomputed here.
    val f = report.assessment.facts

    // The scroll modifier comes before padding, so the padding scrolls together with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Подробности")

        Group("Сеть") {
            Line("Оператор", m.operator ?: "не определён")
            // The network code line appears only when both parts are present. It is never shown
            // half-filled, for example "250-null".
            if (m.mcc != null && m.mnc != null) Line("Код сети", "${m.mcc}-${m.mnc}")
            Line("Технология", m.tech.label)
            m.displayTech?.let { display ->
                Line("Система показывает", display)
            }
            if (m.roaming) Line("Роуминг", "да")
            Line("SIM", if (m.simReady) "готова" else "не готова")
            Line("Мобильные данные", if (m.dataEnabled) "включены" else "выключены")
            if (m.wifiConnected) Note("Телефон был в Wi-Fi; замер шёл через мобильную сеть.")
            if (!m.cellularUsed) Note("Мобильную сеть поднять не удалось.")
        }

        // The whole cell section is skipped when there is no cell object, not just rendered empty.
        m.cell?.let { cell ->
            Group("Сота") {
                cell.ci?.let { Line("Идентификатор", it.toString()) }
                cell.enb?.let { Line("Вышка (eNB)", "$it, сектор ${cell.sector}") }
                cell.tac?.let { Line("Зона (TAC)", it.toString()) }
                cell.pci?.let { Line("PCI", it.toString()) }
                cell.arfcn?.let { Line("Канал", it.toString()) }
                cell.band?.let { Line("Диапазон", it) }
                // Integer division truncates: 20000 kHz becomes "20 МГц", and 1400 kHz becomes "1
                // МГц". A zero or negative width is dropped by takeIf.
                cell.bandwidthKhz?.takeIf { it > 0 }?.let { Line("Полоса", "${it / 1000} МГц") }
                (m.bars ?: cell.level)?.let { Line("Шкала телефона", "$it из 4") }
                m.nrRsrp?.let { Line("Уровень 5G (NR)", Fmt.dbm(it)) }
                cell.distanceKm?.let { Line("До вышки (по TA)", "~${Fmt.one(it)} км") }
            }
        }

        Group("Сигнал") {
            f.rsrp?.let { Line("Уровень (медиана)", "${Fmt.dbm(it)} — ${f.grade.label}") }
            // The spread line needs both bounds. If either the minimum or the maximum is null,
            // nothing is shown.
            f.rsrpMin?.let { lo ->
                f.rsrpMax?.let { hi ->
                    Line("Разброс", "${Fmt.dbm(lo)} … ${Fmt.dbm(hi)} (${f.swingDb} дБ)")
                }
            }
            f.sinr?.let { Line("SINR", Fmt.db(it)) }
            f.rsrq?.let { Line("RSRQ", Fmt.db(it.toDouble())) }
            // The second sentence depends on whether a 5G level was recorded: present means bars
            // drawn from 5G, absent means a wrong-cell reading.
            if (f.barsDisagree) {
                Note(
                    "Шкала телефона выше измеренного уровня — оценка взята по шкале. " +
                        if (m.nrRsrp != null) {
                            "Палки нарисованы по 5G, а телефон подключён к соте LTE."
                        } else {
                            "Скорее всего, система отдала уровень не той соты."
                        },
                )
            }
            Line("Замеров", m.samples.size.toString())
            if (f.cellHopping) Note("Сота менялась во время проверки.")
            // With two or fewer samples the chart is not drawn, though the sample count above is
            // still shown.
            if (m.samples.size > 2) {
                SignalChart(m.samples, Modifier.fillMaxWidth().heightIn(min = 140.dp))
            }
        }

        Group("Пробы") {
            val ping = m.ping
            // There are three outcomes: never run, sent with no reply (showing the probe count),
            // or full statistics.
            if (ping == null) {
                Line("Задержка", "не измерялась")
            } else if (!ping.answered) {
                Line("Задержка", "сервер не ответил (${ping.sent} проб)")
            } else {
                Line("Задержка", Fmt.ms(ping.avgMs))
                Line("Мин/макс", "${Fmt.ms(ping.minMs)} / ${Fmt.ms(ping.maxMs)}")
                Line("Разброс", Fmt.ms(ping.jitterMs))
                Line("Потери", Fmt.pct(ping.lossPct))
                Line("Способ", ping.method)
            }
            m.dnsMs?.let { Line("DNS", "$it мс") }
            m.download?.let { d ->
                if (d.ok) {
                    Line("Закачка", Fmt.mbps(d.mbps))
                    Line("Первый байт", "${d.ttfbMs} мс")
                    // Bytes are divided by 1024 and truncated: 2,500,000 bytes shows as 2441 КБ.
                    Line("Скачано", "${d.bytes / 1024} КБ")
                } else {
                    // A null error text is replaced by a fixed fallback phrase, so the line never
                    // shows "null".
                    Line("Закачка", "не прошла (${d.error ?: "без объяснения"})")
                }
            }
            m.upload?.let { u ->
                if (u.ok) {
                    Line("Отдача", Fmt.mbps(u.mbps))
                } else {
                    Line("Отдача", "не прошла (${u.error ?: "без объяснения"})")
                }
            }
            Line("Ожидалось для ${m.tech.label}", Fmt.mbps(f.expectedMbps))
            // Whole seconds only: 12,900 ms shows as "12 с".
            Line("Длительность", "${m.durationMs / 1000} с")
        }

        if (m.neighbors.isNotEmpty()) {
            Group("Соседние соты") {
                for (n in m.neighbors) {
                    // Absent neighbour fields are dropped before joining. A neighbour with none of
                    // them gets an empty meta string beside its technology label.
                    val meta = listOfNotNull(
                        n.pci?.let { "PCI $it" },
                        n.arfcn?.let { "канал $it" },
                        n.rsrp?.let { Fmt.dbm(it) },
                        n.sinr?.let { "SINR ${Fmt.db(it)}" },
                    )
                    NeighbourLine(n.tech.label, meta.joinToString(", "))
                }
            }
        }

        Group("Место замера") {
            if (report.spot == null) {
                Note(
                    "Не определялось. Координаты нужны только для карты и " +
                        "запрашиваются лишь при включённой отправке замеров."
                )
            } else {
                // Accuracy is truncated to whole metres, and a missing value shows as "?".
                Line("Точность", "${report.spot.accuracyM?.toInt() ?: "?"} м")
                report.spot.ageSec?.let { Line("Возраст координат", "$it с") }
                Note(
                    "Сами координаты в отчёт не выводятся: этот текст " +
                        "пересылают в переписке."
                )
            }
        }

        Group("Проверял") {
            Line("Телефон", report.device.model)
            Line("Android", "${report.device.androidRelease} (API ${report.device.androidSdk})")
            Line("Приложение", report.device.appVersion)
            // The timestamp uses plain small Text rather than Line, so it has no label column.
            Text(
                "Когда: ${report.device.whenText}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
