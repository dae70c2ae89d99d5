/*
 * Shows the Russian text "log in by email"; callable only within a RowScope.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TripLoginByEmailLabel() {
    Text("Войти по почте")
}
