package ru.daltator.app.update

import ru.daltator.app.rules.Fmt

/** Итог проверки обновлений. */
enum class CheckOutcome { FAILED, UPDATE_FOUND, UP_TO_DATE }

/** Где загрузка обновления: не начата, идёт, файл скачан, не удалась. */
enum class UpdateStage { IDLE, DOWNLOADING, READY, FAILED }

/** Ход загрузки обновления для карточки на главном экране. */
data class UpdateProgress(
    val stage: UpdateStage = UpdateStage.IDLE,
    /** Связь пропала — загрузка ждёт её и продолжится с того же места. */
    val paused: Boolean = false,
    val bytes: Long = 0,
    /** Размер файла; 0 — неизвестен. */
    val total: Long = 0,
) {
    val known: Boolean get() = total > 0
    /** Доля 0..1. */
    val raw: Float get() = if (known) (bytes.toFloat() / total).coerceIn(0f, 1f) else 0f
    val percent: Int get() = (raw * 100).toInt()

    fun megabytes(): String = "${Fmt.one(bytes / MB)} из ${Fmt.one(total / MB)} МБ"

    private companion object {
        const val MB = 1024.0 * 1024.0
    }
}
