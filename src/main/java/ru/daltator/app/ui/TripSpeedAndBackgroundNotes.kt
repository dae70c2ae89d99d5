/*
 * Adds two Russian notes to a column in order: first why speed is not measured (traffic cost),
 * then that recording is not hidden.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.TripSpeedAndBackgroundNotes() {
    Note(
        "Не меряет скорость: закачка раз в двадцать секунд съела бы за " +
            "поездку сотни мегабайт вашего трафика. Уходят только сота, " +
            "сигнал и координаты — несколько килобайт в минуту.",
    )
    // The second note mentions a notification that can stop recording, and a two-hour automatic
    // shut-off.
    Note(
        "Не работает втайне: пока идёт запись, в шторке висит " +
            "уведомление, и остановить можно прямо оттуда. Через два часа " +
            "режим выключится сам.",
    )
}
