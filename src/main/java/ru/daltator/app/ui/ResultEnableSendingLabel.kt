/*
 * Shows the Russian text "enable sending"; the wording matches TripEnableSendingLabel exactly.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ResultEnableSendingLabel() {
    Text("Включить отправку")
}
