package ru.daltator.app.rules

/** Результат замера отдачи (upload). */
data class UploadFact(
    val ok: Boolean,
    val mbps: Double,
    val bytes: Long,
    val error: String?,
)
