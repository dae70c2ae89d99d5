package ru.daltator.app.share

import org.json.JSONObject
import ru.daltator.app.Prefs

/** Вход по одноразовому коду из письма, выход и отвязка телефона. */
object Auth {
    /** Сервер принял адрес, но письмо не ушло: что сказать человеку; null — всё в порядке. */
    var lastEmailWarning: String? = null
        private set

    suspend fun requestCode(email: String): ApiResult<Unit> {
        val reply = Api.post("/api/auth/request", JSONObject().put("email", email))
        lastEmailWarning = if (reply.ok) reply.body.optString("warning").ifBlank { null } else null
        return reply.result { }
    }

    /** Успех: токен и адрес уже в Prefs, значение — привязка телефона для [DeviceKeys]. */
    suspend fun verifyCode(email: String, code: String): ApiResult<String> {
        val reply = Api.post("/api/auth/verify", JSONObject().put("email", email.trim()).put("code", code))
        return reply.result { body ->
            Prefs.authToken = body.getString("token")
            Prefs.email = body.optString("email").ifBlank { email.trim() }
            body.optJSONObject("enrollment")?.toString().orEmpty()
        }
    }

    /** Выход: сервер забывает токен, телефон — адрес; отправка выключается. */
    suspend fun logout() {
        if (Prefs.authToken != null) Api.post("/api/auth/logout", JSONObject(), signed = true)
        Prefs.authToken = null
        Prefs.email = null
        Prefs.shareEnabled = false
    }

    /**
     * Отвязать этот телефон. Ok — телефон был последним, сервер удалил аккаунт с замерами
     * (значение — сколько замеров стёрто); Refused — аккаунт остался; Down — ничего не менялось.
     */
    suspend fun forgetThisPhone(): ApiResult<Int> =
        Api.post("/api/device/forget", JSONObject(), signed = true).result { body ->
            DeviceKeys.forgetEnrollment()
            Prefs.authToken = null
            Prefs.email = null
            body.optInt("deleted")
        }
}
