/*
 * Adds one Russian note to a column saying that recording continues with the screen off, and that
 * keeping the processor awake drains the battery.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.TripNoteRecordingActive() {
    Note(
        "Запись идёт с выключенным экраном и свёрнутым приложением: " +
            "телефон может лежать в кармане или в держателе. Чтобы точки " +
            "не пропадали, приложение не даёт процессору уснуть, пока идёт " +
            "поездка, — это заметно тратит батарею, поэтому не забывайте " +
            "останавливать запись.",
    )
}
