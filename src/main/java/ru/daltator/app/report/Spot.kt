package ru.daltator.app.report

// Снимок местоположения точки замера.
data class Spot(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,     // неточность фикса в метрах, или null
    val ageSec: Long?,         // насколько фикс старый, секунды; 0 — только что
)
