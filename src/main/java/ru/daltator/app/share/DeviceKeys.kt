package ru.daltator.app.share

import org.json.JSONObject
import ru.daltator.app.Prefs

/** Привязка этого телефона к аккаунту: её выдаёт вход по коду, с ней уходят замеры. */
object DeviceKeys {
    /** Номер телефона на сервере карты; null — не привязан. */
    val deviceId: String? get() = Prefs.deviceId

    /** Ставит привязку из ответа входа; false — в ответе её нет. */
    fun installEnrollment(value: String): Boolean {
        val id = runCatching { JSONObject(value).getString("deviceId") }.getOrNull()
        if (id.isNullOrBlank()) return false
        Prefs.deviceId = id
        return true
    }

    fun forgetEnrollment() {
        Prefs.deviceId = null
    }
}
