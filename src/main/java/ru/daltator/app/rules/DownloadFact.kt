package ru.daltator.app.rules

/**
 * Итог пробы скорости — полезная загрузка и время до первого байта.
 */
data class DownloadFact(
    val ok: Boolean,
    val mbps: Double,
    val ttfbMs: Long,
    val bytes: Long,
    val error: String?,
)
