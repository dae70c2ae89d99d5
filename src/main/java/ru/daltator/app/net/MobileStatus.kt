package ru.daltator.app.net

import ru.daltator.app.rules.Tech

/** Текущее состояние мобильной сети. `null`-поля — «нет доступа / неизвестно». */
data class MobileStatus(
    val operator: String?,      // имя оператора
    val mcc: String?,
    val mnc: String?,
    val simReady: Boolean,
    val roaming: Boolean,
    val dataEnabled: Boolean,
    val tech: Tech,
    val displayTech: String?,   // читаемое "5G SA", "LTE"…
)
