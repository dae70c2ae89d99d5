/*
 * Shows the Russian text "allow" within a RowScope, such as a button.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TripAllowLabel() {
    Text("Разрешить")
}
