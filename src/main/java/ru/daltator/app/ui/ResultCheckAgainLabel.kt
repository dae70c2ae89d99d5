/*
 * Shows the Russian text "check again"; the RowScope receiver limits calls to row content.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ResultCheckAgainLabel() {
    Text("Проверить ещё раз")
}
