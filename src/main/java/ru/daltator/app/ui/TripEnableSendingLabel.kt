/*
 * Shows the Russian text "enable sending", identical to ResultEnableSendingLabel's wording.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TripEnableSendingLabel() {
    Text("Включить отправку")
}
