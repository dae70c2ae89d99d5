/*
 * Receives measurement session events and drives the UI: progress updates a state; completion
 * stores the report, hands it to sendToMap and opens the result screen; failure shows a toast and
 * returns home.
 */
package ru.daltator.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import ru.daltator.app.net.SessionEvent
import ru.daltator.app.report.Report
import ru.daltator.app.report.ResultStore
import ru.daltator.app.ui.NavStack
import ru.daltator.app.ui.Screen

class SessionEventCollector(
    private val nav: NavStack,
    private val context: Context,
    private val progress: MutableState<SessionEvent.Progress?>,
    private val report: MutableState<Report?>,
    private val scope: CoroutineScope,
    private val uploadState: MutableState<String?>,
    private val account: MutableState<String?>,
) : FlowCollector<SessionEvent> {
    override suspend fun emit(value: SessionEvent) {
        when (value) {
            is SessionEvent.Progress -> progress.value = value
            is SessionEvent.Done -> {
                // The report goes to ResultStore.last as well as the state, before navigation
                // shows the result screen.
                ResultStore.last = value.report; report.value = value.report
                // The trailing lambda copies Prefs.email into account when sendToMap calls it.
                sendToMap(scope, { uploadState.value = it }, context, value.report) { account.value = Prefs.email }
                nav.reset(Screen.Home); nav.push(Screen.Result)
            }
            is SessionEvent.Failed -> {
                Toast.makeText(context, value.reason, Toast.LENGTH_LONG).show()
                nav.reset(Screen.Home)
            }
        }
    }
}
