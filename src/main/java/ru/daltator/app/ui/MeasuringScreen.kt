/*
 * Shows a check in progress, built only from the stage, percent and samples the caller passes in.
 * It holds no state of its own, so each recomposition redraws the stage title, progress bar, live
 * figures from the latest sample, a level chart and a cancel button.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.daltator.app.net.Stage
import ru.daltator.app.rules.Fmt
import ru.daltator.app.rules.Sample

@Composable
fun MeasuringScreen(stage: Stage, percent: Int, samples: List<Sample>, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenTitle("Идёт проверка")

        // Подпись текущего этапа.
        Text(
            stage.title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // percent is read on a 0–100 scale and divided by 100, so 45 becomes 0.45.
        LinearProgressIndicator(
            progress = { percent / 100f },
            modifier = Modifier.fillMaxWidth().heightIn(min = 6.dp),
        )

        // Последний замер и число разных сот за проверку.
        val last = samples.lastOrNull()
        Group("Сигнал прямо сейчас") {
            Line("Замеров снято", samples.size.toString())
            // The level and SINR rows appear only when the latest sample carries that value, and a
            // null value skips its row.
            last?.rsrp?.let { Line("Уровень", Fmt.dbm(it)) }
            last?.sinr?.let { Line("Качество (SINR)", Fmt.db(it)) }
            // Counts the distinct non-null ci values over all samples: 7, 7, null, 9 gives 2, so
            // the row is shown. A single cell keeps it hidden.
            val distinctCi = samples.mapNotNull { it.ci }.distinct().size
            if (distinctCi > 1) Line("Сот за проверку", distinctCi.toString())
        }
        // График уровня по ходу замера, когда замеров больше двух.
        if (samples.size > 2) {
            Group("Как менялся уровень") {
                SignalChart(samples, Modifier.fillMaxWidth().heightIn(min = 120.dp))
            }
        }

        Note("Держите телефон там, где обычно пользуетесь интернетом: " +
                "замер на ходу и замер на месте — это разные замеры.")
        // Cancelling is left to the caller through onCancel, and this screen changes nothing
        // itself.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().heightIn(min = minTouch),
        ) { Text("Прерываю проверку…") }
    }
}
