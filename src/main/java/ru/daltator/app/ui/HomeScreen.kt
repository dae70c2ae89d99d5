/*
 * Draws the app's home screen as a stateless Compose layout: every value arrives as a parameter
 * and every user action leaves through a callback, so the screen holds no state of its own apart
 * from its scroll position. HomeScreen stacks the cards in a scrolling column. Two private helpers
 * build parts of it: LiveCard shows the current network facts, and UpdateCard shows how far a new
 * version has got in downloading. Which cards appear depends on status, the location flags,
 * account, update and lastReport.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.daltator.app.Prefs
import ru.daltator.app.net.MobileStatus
import ru.daltator.app.report.Report
import ru.daltator.app.rules.CellFact
import ru.daltator.app.rules.Fmt
import ru.daltator.app.rules.RulesEngine
import ru.daltator.app.update.UpdateProgress
import ru.daltator.app.update.UpdateStage
import ru.daltator.app.update.Updater

/**
 * Главный экран.
 *
 * На экране — состояние сети, объём проверки, личная карта замеров,
 * главная крупная кнопка проверки и ниже второстепенные пути.
 */
@Composable
fun HomeScreen(
    status: MobileStatus?,
    cell: CellFact?,
    locationGranted: Boolean,
    locationEnabled: Boolean,
    volumeMb: Int,
    onVolume: (Int) -> Unit,
    share: Boolean,
    onShare: (Boolean) -> Unit,
    /** Учётная запись после входа; null — вход не выполнен. */
    account: String?,
    /** Переход ко входу по почте. */
    onLogin: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onStart: () -> Unit,
    onTrip: () -> Unit,
    onOpenMap: () -> Unit,
    lastReport: Report?,
    onOpenLast: () -> Unit,
    onOpenAbout: () -> Unit,
    /** Новая версия — если есть, показываем карточку с кнопкой установки. */
    update: Updater.Latest?,
    /** Ход загрузки обновления — двигает полосу на карточке. */
    updateProgress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
) {
    // verticalScroll comes before padding, so the 20 dp padding sits inside the scrolled content
    // and moves with it. spacedBy puts 14 dp between cards, including cards that appear or
    // disappear.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Мобильный интернет")

        // Есть новая версия — карточка с загрузкой и установкой.
        if (update != null) UpdateCard(update, updateProgress, onInstallUpdate)

        // Живое состояние короткими фактами; если SIM не готова — предупреждение.
        if (status == null || status.simReady) {
            // A null status counts as ready, so the live card (with the operator shown as still
            // being detected) appears before the first status arrives. The start button below uses
            // the same condition, so the card and the button never disagree.
            LiveCard(status, cell)
        } else {
            // The warning group has an empty body, so only its title shows, in error colours.
            Group("SIM-карта не готова", MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer) { }
        }

        // Разрешение на геолокацию: без него данные соты недоступны.
        if (!locationGranted) {
            // The two location prompts exclude each other: locationEnabled is only checked once
            // permission is granted. At most one prompt shows, and the permission prompt comes
            // first.
            Group("Нужен доступ к местоположению", MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer) {
                Note("Без него Android не отдаёт данные соты — ни уровень, ни номер вышки. Проверка увидит только скорость.")
                OutlinedButton(onClick = onRequestPermissions, Modifier.fillMaxWidth().heightIn(min = minTouch), content = { Text("Разрешить") })
            }
        } else if (!locationEnabled) {
            // Разрешение выдано, но сама геолокация выключена в системе.
            Group("Включите геолокацию", MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer) {
                Note("Разрешение выдано, но сама геолокация выключена — данные соты система всё равно не отдаст.")
                OutlinedButton(onClick = onOpenLocationSettings, Modifier.fillMaxWidth().heightIn(min = minTouch), content = { Text("Открыть настройки") })
            }
        }

        // Объём проверки.
        Group("Объём проверки") {
            Note("Столько мегабайт скачает проверка. Отдача — вчетверо меньше.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A chip is selected only when its value equals volumeMb. If volumeMb is not one
                // of Prefs.VOLUMES, no chip is highlighted.
                for (v in Prefs.VOLUMES) {
                    FilterChip(
                        selected = v == volumeMb,
                        onClick = remember(onVolume, v) { { onVolume(v) } },
                        label = { Text("$v МБ") },
                    )
                }
            }
        }

        // Куда уходят замеры: без входа — только кнопка входа,
        // после входа — тумблер отправки замеров на свою карту.
        Group("Моя карта замеров") {
            // With no account, the share switch and the map button are hidden altogether, whatever
            // value share holds.
            if (account == null) {
                Note("Замеры никуда не уходят. Войдите по почте — и каждая проверка будет ложиться на вашу личную карту: на ней видны только ваши замеры и ничьи больше.")
                OutlinedButton(onClick = onLogin, Modifier.fillMaxWidth().heightIn(min = minTouch), content = { Text("Войти") })
            } else {
                Line("Вход выполнен", account)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (share) "Замеры уходят на вашу карту" else "Замеры никуда не уходят",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The switch is controlled from outside. It shows share exactly as passed in,
                    // and it only flips if the caller updates share after onShare is called.
                    Switch(checked = share, onCheckedChange = onShare)
                }
                Note("На карту попадают место, оператор, сота, сигнал и скорость — без номера телефона и без того, чем вы пользуетесь. Видите их только вы.")
                TextButton(onClick = onOpenMap) { Text("Открыть карту") }
            }
        }

        // Главный путь — разовая проверка; недоступна, пока SIM не готова.
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
            enabled = status == null || status.simReady,
            content = { Text("Проверить здесь и сейчас", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)) },
        )
        // This hint sits under the start button and is shown even when the button is disabled.
        Text(
            text = "Проверка занимает около тридцати секунд и идёт через мобильную сеть, даже если телефон подключён к Wi-Fi.",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )

        // Проверка в дороге.
        OutlinedButton(
            onClick = onTrip,
            modifier = Modifier.fillMaxWidth().heightIn(min = minTouch),
            content = { Text("В дороге") },
        )

        // Отчёт последней проверки — если он есть.
        if (lastReport != null) {
            // This button only appears when a report exists. The report itself is not passed to
            // onOpenLast, so the caller must know which report to open.
            OutlinedButton(
                onClick = onOpenLast,
                modifier = Modifier.fillMaxWidth().heightIn(min = minTouch),
                content = { Text("Последний отчёт") },
            )
        }

        TextButton(onClick = onOpenAbout, modifier = Modifier.fillMaxWidth()) { Text("О приложении") }
    }
}

/**
 * Shows only the facts that are known. The operator row always appears, with a placeholder until
 * it is known. Every other row is skipped when its value is null. For example, a cell with rsrp
 * but no sinr or band gives the rows for operator, network (if known) and level only.
 */
@Composable
private fun LiveCard(status: MobileStatus?, cell: CellFact?) {
    // The rows appear in a fixed order: operator, network, level, SINR, band, roaming, and then
    // the mobile-data warning.
    Group("Сейчас") {
        // Оператор; пока не известен — «определяется…».
        Line("Оператор", status?.operator ?: "определяется…")

        // Вид сети: отображаемое название, иначе метка технологии.
        (status?.displayTech ?: status?.tech?.label)?.let { Line("Сеть", it) }

        // Уровень — число и оценка словом.
        cell?.rsrp?.let {
            // The grade is worked out from the cell's own tech, not from status.tech. The level
            // word therefore matches the technology that the measurement came from.
            val grade = RulesEngine.gradeOf(cell.tech, it)
            Line("Уровень", "${Fmt.dbm(it)} — ${grade.label}")
        }
        // Качество сигнала (SINR).
        cell?.sinr?.let { Line("Качество (SINR)", Fmt.db(it)) }

        // Диапазон сети.
        cell?.band?.let { Line("Диапазон", it) }

        // Роуминг показываем, только когда он есть.
        if (status?.roaming == true) Line("Роуминг", "да")

        // Если сотовые данные выключены совсем — проверка не заработает вовсе,
        // и это нужно сказать до нажатия, а не после.
        if (status != null && !status.dataEnabled) {
            // The mobile-data note appears only when status is known and reports data off. A null
            // status shows no warning.
            Note("Мобильные данные выключены — проверка не сможет ничего скачать.")
        }
    }
}

/**
 * Shows the new version's name and picks the card body from progress.stage alone.
 */
@Composable
private fun UpdateCard(
    latest: Updater.Latest,
    progress: UpdateProgress,
    onInstall: (Updater.Latest) -> Unit,
) {
    Group("Есть новая версия ${latest.versionName}", MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer) {
        // Both READY and the fallback branch call onInstall with the same Latest. Whether that
        // call starts a download or an install depends on how the caller handles the current
        // stage.
        when (progress.stage) {
            // Файл скачан — осталось только поставить.
            UpdateStage.READY -> {
                Text("Файл скачан — можно устанавливать", style = MaterialTheme.typography.bodyMedium)
                Button(
                    onClick = remember(onInstall, latest) { { onInstall(latest) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = minTouch),
                    content = { Text("Установить") },
                )
            }
            // Скачиваем: полоса с долей, если размер известен, иначе неопределённая.
            UpdateStage.DOWNLOADING -> {
                Text(
                    when {
                        // Paused is checked first, so it overrides the percentage text. A paused
                        // download with a known size still draws the determinate bar below at its
                        // last value.
                        progress.paused -> "Загрузка приостановлена — нет связи"
                        progress.known -> "Загружаю… ${progress.percent} % (${progress.megabytes()})"
                        else -> "Загружаю…"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (progress.known) {
                    // The indicator's lambda form expects a fraction from 0 to 1. The lambda is
                    // remembered, keyed on the progress object, so it is rebuilt whenever a new
                    // progress value arrives.
                    LinearProgressIndicator(remember<() -> Float>(progress) { { progress.raw } }, Modifier.fillMaxWidth())
                } else {
                    // When the size is unknown, the indeterminate bar runs with no fraction, and
                    // the text shows only "Загружаю…".
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // Остальные стадии — кнопка установки.
            else ->
                Button(
                    onClick = remember(onInstall, latest) { { onInstall(latest) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = minTouch),
                    content = { Text("Скачать и установить") },
                )
        }
    }
}
