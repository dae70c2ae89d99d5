/*
 * Lists which data the app sends and which it does not, and records whether the user has accepted
 * this consent through a stored version number.
 */
package ru.daltator.app.safety

import ru.daltator.app.Prefs

/** Информированное согласие: какие данные отправляются, а какие нет. */
object Consent {

    /**
     * Raising this value makes accepted false for users who stored a lower version, so they must
     * accept again.
     */
    const val CURRENT_VERSION = 1

    val SENT = listOf(
        "координаты замера и их точность",
        "оператор, код сети и технология (5G, LTE, 3G, 2G)",
        "идентификаторы соты: CI, TAC, PCI, частотный канал",
        "уровень и качество сигнала: RSRP, RSRQ, SINR",
        "задержку, потери, скорость закачки и отдачи",
        "модель телефона, версию Android и версию приложения",
        "случайный номер установки — чтобы вы могли удалить свои замеры"
    )

    val NOT_SENT = listOf(
        "номер телефона, IMEI, IMSI, рекламный идентификатор",
        "имя абонента, тариф, баланс, контакты",
        "что вы открываете в интернете и чем пользуетесь на телефоне",
        "IP-адрес: сервер его не сохраняет"
    )

    /**
     * The >= check also passes if the stored version is higher than this one.
     */
    val accepted: Boolean get() = Prefs.consentVersion >= CURRENT_VERSION

    fun accept() { Prefs.consentVersion = CURRENT_VERSION }
}
