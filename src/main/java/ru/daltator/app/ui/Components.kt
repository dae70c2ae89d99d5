/*
 * Small Compose building blocks shared by the screens: a screen title, a full-width card that
 * stacks a title and its content, a small-print note, a two-column label–value row and a bullet
 * line. Each one wraps a Material 3 Text, Row, Column or Card with fixed typography and spacing,
 * so every screen gets the same look.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Наименьшая высота кнопки, по которой удобно попасть пальцем. */
val minTouch = 48.dp

/** Заголовок экрана. */
@Composable
fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
}

/** Карточка с заголовком и содержимым столбиком; цвета задают смысл (ошибка, совет, итог). */
@Composable
fun Group(
    title: String,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card fills the width; its colours come from the caller, and the content inherits
    // contentColor.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = contentColor),
    ) {
        // 16 dp of inner padding and 8 dp between the title and each child of content.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** Пояснение мелким шрифтом. */
@Composable
fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall)
}

/** Строка «подпись — значение». */
@Composable
fun Line(label: String, value: String) {
    // Both texts have weight 1f, so each column gets half of the row minus the 12 dp gap.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The value is right-aligned and semi-bold, so values line up along the right edge.
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

/** Пункт списка. */
@Composable
fun Bullet(text: String) {
    // The middle dot prefix is part of the text itself, so it wraps together with the item.
    Text("· $text", style = MaterialTheme.typography.bodyMedium)
}

/** Соседняя сота: технология и её числа. */
@Composable
fun NeighbourLine(tech: String, meta: String) = Line(tech, meta)
