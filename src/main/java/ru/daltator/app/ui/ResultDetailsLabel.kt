/*
 * Shows the Russian text "details"; callable only within a RowScope, such as button content.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ResultDetailsLabel() {
    Text("Подробности")
}
