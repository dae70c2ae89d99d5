/*
 * Posts a JSON body to SERVER_BASE plus the path on the IO dispatcher and returns the status code
 * with the parsed body. When signed is true, it adds the stored token and device id as headers. An
 * IOException becomes code 0. Reply.result turns code 0, a 2xx code and any other code into Down,
 * Ok and Refused.
 */
package ru.daltator.app.share

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.daltator.app.BuildConfig
import ru.daltator.app.Prefs

/** JSON-запросы к серверу карты ([BuildConfig.SERVER_BASE]) с токеном входа и привязкой телефона. */
internal object Api {
    private const val TAG = "DaltaTorApi"
    const val NO_CONNECTION = "Нет связи с сервером — проверьте интернет и попробуйте ещё раз"

    /** Ответ сервера: код и тело; code 0 — сервер не ответил. */
    class Reply(val code: Int, val body: JSONObject) {
        val ok get() = code in 200..299
        /**
         * Code 0 is checked first, so Down is never mistaken for a refusal. A refusal without an
         * "error" field, such as a bare 503, gets a message that names the code.
         */
        fun <T> result(value: (JSONObject) -> T): ApiResult<T> = when {
            code == 0 -> ApiResult.Down(NO_CONNECTION)
            ok -> ApiResult.Ok(value(body))
            else -> ApiResult.Refused(body.optString("error").ifBlank { "Сервер отказал (код $code)" })
        }
    }

    suspend fun post(path: String, body: JSONObject, signed: Boolean = false): Reply = withContext(Dispatchers.IO) {
        try {
            val c = (URL(BuildConfig.SERVER_BASE + path).openConnection() as HttpURLConnection).apply {
                // Timeouts raise SocketTimeoutException, an IOException, so they end as code 0.
                connectTimeout = 10_000
                readTimeout = 15_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "DaltaTor/Android")
                // Each header is set only when its value exists; with no token, the request goes
                // without Authorization.
                if (signed) {
                    Prefs.authToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                    DeviceKeys.deviceId?.let { setRequestProperty("X-Device-Id", it) }
                }
            }
            try {
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                // Codes from 400 up read errorStream, which may be null and then gives an empty
                // body.
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText()
                // An empty or non-JSON body becomes an empty object, so the status code still
                // reaches the caller.
                Reply(code, runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject()))
            } finally {
                c.disconnect()
            }
        } catch (e: IOException) {
            Log.w(TAG, "$path: $e")
            Reply(0, JSONObject())
        }
    }
}
