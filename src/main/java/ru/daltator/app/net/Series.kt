package ru.daltator.app.net

/**
 * Серия повторов одного замера: не одно значение, а минимум/среднее/максимум/медиана и джиттер.
 */
data class Series(
    val min: Double,
    val avg: Double,
    val max: Double,
    val median: Double,
    /** Средняя абсолютная разница между соседними повторами, в единицах самой серии. */
    val jitter: Double,
)
