package ru.daltator.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import ru.daltator.app.rules.Sample

/**
 * График уровня сигнала во времени по собранным отсчётам, нарисованный на Canvas.
 *
 * Отсчёты без RSRP пропускаются; при меньше чем двух точках
 * рисовать нечего и компонент ничего не рисует.
 */
@Composable
fun SignalChart(samples: List<Sample>, modifier: Modifier = Modifier) {
    // Points keep sample order, and the x scale takes the first and last points as the time
    // bounds.
    val points = samples.mapNotNull { s -> s.rsrp?.let { s.tSec to it } }
    if (points.size < 2) return

    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outlineVariant

    Canvas(modifier = modifier) {
        val rsrps = points.map { it.second }
        val lo = rsrps.min().toFloat()
        val hi = rsrps.max().toFloat()
        // Не даём линии прижаться к краям: к диапазону добавляется запас 2 дБ с каждой
        // стороны, а когда он мал (сигнал стоит на одном значении), он расширяется до ±10 дБ
        val center = (lo + hi) / 2f
        // For example, RSRP −110..−90 gives center −100, half 12 and axis −112..−88, while a flat
        // −95 gives −105..−85.
        val half = maxOf(10f, (hi - lo) / 2f + 2f) // минимум ±10 дБ вокруг центра
        val yMin = center - half
        val yMax = center + half

        val w = size.width
        val padV = 8f
        val h = size.height - padV * 2

        // Три горизонтальные линии сетки: макс / центр / мин диапазона
        listOf(padV, padV + h / 2, padV + h).forEach { gy ->
            drawLine(gridColor, Offset(0f, gy), Offset(w, gy), strokeWidth = 1f)
        }

        fun xOf(tSec: Int): Float {
            val t0 = points.first().first.toFloat()
            val t1 = points.last().first.toFloat()
            // The span is held at 1 s or more so identical timestamps don't divide by zero; every
            // point then lands at x = 0.
            val tSpan = (t1 - t0).coerceAtLeast(1f)
            return (tSec - t0) / tSpan * w
        }

        fun yOf(rsrp: Int): Float {
            val v = rsrp.toFloat().coerceIn(yMin, yMax)
            // The value is inverted because canvas y grows downward: yMin maps to the bottom edge
            // padV + h, and yMax maps to padV.
            return padV + h - (v - yMin) / (yMax - yMin) * h
        }

        val path = Path()
        path.moveTo(xOf(points.first().first), yOf(points.first().second))
        for ((tSec, rsrp) in points.drop(1)) {
            path.lineTo(xOf(tSec), yOf(rsrp))
        }
        drawPath(path, color = lineColor, style = Stroke(width = 3.dp.toPx()))
    }
}
