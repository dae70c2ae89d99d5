package ru.daltator.app.trip

/** Снимок состояния поездки. */
data class TripInfo(
    /** Идёт ли сейчас поездка. */
    val running: Boolean = false,
    /** Сколько точек собрано. */
    val collected: Int = 0,
    /** Сколько отправлено. */
    val sent: Int = 0,
    /** Когда поездка началась (мс), 0 по умолчанию. */
    val startedAtMs: Long = 0L,
    /** Короткий статус/подсказка для пользователя. */
    val lastNote: String = ""
)
