/*
 * Renders the results screen for a finished check. It is a scrolling column that shows the
 * report's verdict in a color matched to its severity, then numbered advice, measured findings, a
 * block about the connectivity map, and three full-width action buttons. All content is read from
 * report.assessment. The screen keeps no state of its own apart from the scroll position. Every
 * button hands control back through one of the callbacks.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daltator.app.report.Report
import ru.daltator.app.rules.Assessment
import ru.daltator.app.rules.Verdict

@Composable
fun ResultScreen(
    report: Report,
    shareEnabled: Boolean,
    uploadState: String?,
    onShare: () -> Unit,
    onDetails: () -> Unit,
    onAgain: () -> Unit,
    onEnableSharing: () -> Unit,
) {
    val assessment: Assessment = report.assessment
    // verticalScroll comes before padding, so the 20dp padding sits inside the scrolling content
    // and moves with it instead of staying fixed at the viewport edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle("Результат")

        // Вердикт в цвете, соответствующем его тяжести.
        Group(
            title = assessment.verdict.title,
            containerColor = verdictColor(assessment.verdict),
            contentColor = onVerdictColor(assessment.verdict),
        ) {
            Text(assessment.subtitle, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Полнота проверки: ${assessment.facts.confidence.label}",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Что делать — первым делом, до любых данных.
        if (assessment.advice.isNotEmpty()) {
            Group(title = "Что сделать") {
                // Numbering is shifted by one so the first advice item reads "1." instead of "0.".
                assessment.advice.forEachIndexed { i, it ->
                    Text(
                        "${i + 1}. ${it.text}",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        if (assessment.findings.isNotEmpty()) {
            Group(title = "Что измерено") {
                // Each finding is turned into text through string interpolation, so what shows on
                // screen is whatever its toString produces.
                assessment.findings.forEach { Note("· $it") }
            }
        }

        // Статус карты: состояние отправки либо предложение включить её.
        when {
            // Branch order matters here. A non-null uploadState wins even when sharing is off.
            // When uploadState is null and sharing is on, neither branch matches and the map block
            // is left out entirely.
            uploadState != null -> Group(title = "Карта качества связи") { Note(uploadState) }
            !shareEnabled -> Group(title = "Карта качества связи") {
                Note(
                    "Этот замер никуда не ушёл. Если включить отправку, " +
                        "такие замеры складываются в карту, по которой видно, " +
                        "у какого оператора здесь работает интернет."
                )
                TextButton(onClick = onEnableSharing) {
                    Text("Посмотреть подробнее")
                }
            }
        }

        // heightIn with only a minimum lets a button grow for larger text, but it never drops
        // below minTouch.
        Button(onClick = onShare, modifier = Modifier.fillMaxWidth().heightIn(min = minTouch)) {
            Text("Отправить диагностику")
        }
        OutlinedButton(onClick = onDetails, modifier = Modifier.fillMaxWidth().heightIn(min = minTouch)) {
            Text("Посмотреть детали")
        }
        OutlinedButton(onClick = onAgain, modifier = Modifier.fillMaxWidth().heightIn(min = minTouch)) {
            Text("Сделать новый замер")
        }
    }
}

@Composable
private fun verdictColor(v: Verdict) = when (v) {
    Verdict.OK -> MaterialTheme.colorScheme.tertiaryContainer
    Verdict.NO_DATA, Verdict.WEAK_SIGNAL -> MaterialTheme.colorScheme.errorContainer
    Verdict.INSUFFICIENT -> MaterialTheme.colorScheme.surfaceVariant
    else -> MaterialTheme.colorScheme.secondaryContainer
}

@Composable
private fun onVerdictColor(v: Verdict) = when (v) {
    Verdict.OK -> MaterialTheme.colorScheme.onTertiaryContainer
    Verdict.NO_DATA, Verdict.WEAK_SIGNAL -> MaterialTheme.colorScheme.onErrorContainer
    Verdict.INSUFFICIENT -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.onSecondaryContainer
}
