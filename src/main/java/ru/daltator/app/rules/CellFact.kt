package ru.daltator.app.rules

/**
 * Нормализованные данные соты.
 */
data class CellFact(
    val tech: Tech,
    val ci: Long?,
    val tac: Int?,
    val pci: Int?,
    val arfcn: Int?,
    val band: String?,
    val bandwidthKhz: Int?,
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Double?,
    val rssi: Int?,
    val level: Int?,
    val timingAdvance: Int?,
) {
    /** LTE eNodeB: CI без младших 8 бит. */
    val enb: Long? get() = if (tech == Tech.LTE) ci?.shr(8) else null
    /** LTE сектор: нижние 8 бит CI. */
    val sector: Int? get() = if (tech == Tech.LTE) ci?.and(0xFF)?.toInt() else null
    /** Оценочная дистанция по TA (1 шаг ≈ 78 м). null, если TA не задан или вне 1..1282. */
    val distanceKm: Double?
        get() {
            val ta = timingAdvance ?: return null
            // A TA of zero or below yields null rather than zero distance.
            if (ta <= 0 || ta > 1282) return null
            // Example: TA 10 gives 10 × 78 / 1000 = 0.78 km.
            return ta * 78.0 / 1000.0
        }
}
