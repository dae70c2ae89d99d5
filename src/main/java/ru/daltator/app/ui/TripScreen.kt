/*
 * Renders the trip-mode screen as one scrolling column whose content depends on four inputs:
 * sign-in state, the sharing flag, permission readiness and the running state in TripInfo. The
 * screen changes no state itself. Every action goes back through the lambda parameters, so the
 * caller owns login, permission requests, sharing and starting or stopping the recording. While
 * not running, the start button is enabled only when all three preconditions hold. While running,
 * a stop button and the counters from TripInfo take its place.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daltator.app.trip.TripInfo

/**
 * Stateless composable that recomposes whenever the caller passes new values, so the caller must
 * supply fresh TripInfo for the progress counters to update.
 */
@Composable
fun TripScreen(
    info: TripInfo,
    shareEnabled: Boolean,
    signedIn: Boolean,
    onLogin: () -> Unit,
    permissionsReady: Boolean,
    onRequestPermissions: () -> Unit,
    onEnableSharing: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content.
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Режим «в поездке»")
        Text(
            "Пока режим включён, приложение записывает соту, уровень сигнала и место — " +
                "не чаще раза в двадцать секунд и не реже чем через двести метров — и отправляет их на карту. " +
                "За одну поездку по городу набирается больше, чем за неделю ручных проверок.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // These explanatory groups do not depend on any parameter and appear in every state.
        Group("Экран можно погасить") {
            Note("Когда экран погашен, приложение продолжает запись в фоне — закон Минцифры сам поддерживает свои сервисы в фоне. Ничего включать не нужно.")
            Note("Видите постоянное уведомление «История покрытия…» — это не баг, а требование операционной системы для фоновой записи.")
        }

        Group("Что режим НЕ делает") {
            Line("записывает переговоры", "нигде и никогда — мы не имеем доступа к вызовам")
            Line("читает SMS, мессенджеры", "нет такого разрешения и оно не запрашивается")
            Line("берёт рисунок/PIN", "ничего не вводит на экране")
            Line("чистит устройство", "режимом не пользуются против человека")
            Text(
                "Мы видим только базовую станцию и точку. Именно такие наблюдения проведены в дипломном исследовании; " +
                    "самим приложением никакие данные не извлекались.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The sign-in and sharing prompts are exclusive. For example, signedIn=false with
        // shareEnabled=false shows only the sign-in group, not two groups. The sharing prompt
        // appears only once the user is signed in.
        if (!signedIn) {
            Group("Нужен вход по почте", containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
                Note("Режим собирает точки для вашей личной карты — без входа их некому показать.")
                OutlinedButton(onLogin, Modifier.fillMaxWidth().heightIn(min = minTouch)) { Text("Войти по одноразовому коду во вкладке «отчёты»") }
            }
        } else if (!shareEnabled) {
            Group("Отправка выключена", containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
                Note("Режим собирает данные для общей карты, поэтому без отправки он бессмыслен.")
                OutlinedButton(onEnableSharing, Modifier.fillMaxWidth().heightIn(min = minTouch)) { Text("Включить участие — во вкладке «вклад»") }
            }
        }

        // This prompt is independent of the chain above, so a signed-out user without permissions
        // sees two prompt groups at once.
        if (!permissionsReady) {
            Group("Нужны разрешения", containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
                Note("Местоположение — чтобы знать, где сделан замер, и уведомление — чтобы запись была видна, пока она идёт.")
                OutlinedButton(onRequestPermissions, Modifier.fillMaxWidth().heightIn(min = minTouch)) { Text("Разрешить местоположение и уведомления") }
            }
        }

        // While running, the prompts above can still show if an input turns false mid-trip, but
        // the stop button is offered regardless of them.
        if (info.running) {
            Group("Запись идёт", containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer) {
                Line("Точек записано", info.collected.toString())
                Line("Отправлено", info.sent.toString())
                // The last-note row is skipped for empty or whitespace-only text, so a blank
                // lastNote leaves only the two counter rows.
                if (info.lastNote.isNotBlank()) Line("Последнее", info.lastNote)
            }
            Button(onStop, Modifier.fillMaxWidth().heightIn(min = 64.dp)) { Text("Остановить поездку") }
        } else {
            // Starting requires sign-in, sharing and permissions all at once
            val ready = shareEnabled && signedIn && permissionsReady
            // The button stays visible but is disabled when not ready. For example, signed in with
            // permissions but sharing off gives ready=false, and the sharing prompt above is then
            // shown.
            Button(onStart, Modifier.fillMaxWidth().heightIn(min = 64.dp), enabled = ready) { Text("Начать поездку") }
        }
    }
}
