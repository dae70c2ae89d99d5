package ru.daltator.app.net

import ru.daltator.app.rules.CellFact
import ru.daltator.app.rules.NeighborFact

/** Снимок сотовой обстановки: обслуживающая сота, соседние соты и уровень сигнала. */
data class CellSnapshot(
    val serving: CellFact?,
    val neighbors: List<NeighborFact>,
    val known: Boolean,
    val fresh: Boolean,
    val bars: Int?,
    val nrRsrp: Int?,
)
