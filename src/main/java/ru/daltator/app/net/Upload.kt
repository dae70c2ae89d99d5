/*
 * Measures upload speed by POSTing a fixed-length body to the blob-sink endpoint over the given
 * network, or the default route when network is null. The body goes out in 64 KiB chunks until the
 * declared size is reached or the hard timeout passes; a cut send does not wait for the server's
 * reply. The result holds the bytes sent, the speed in megabits per second and a failure reason,
 * and any exception becomes a failed result with zero bytes.
 */
package ru.daltator.app.net

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daltator.app.rules.UploadFact

// Отдача на blob-sink. Исходящий поток на фиксированную длину, рвётся по
// таймеру.
object Upload {

    private const val TAG = "DaltaTorNet"
    private const val USER_AGENT = "DaltaTor/Android"
    /**
     * Below this many bytes sent, the result is unsuccessful even after a 2xx reply.
     */
    private const val MIN_USEFUL_BYTES = 64 * 1024

    suspend fun run(
        network: Network?,
        baseUrl: String,
        bytes: Int = 1024 * 1024,
        hardTimeoutMs: Long = 12_000,
    ): UploadFact = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/blob-sink")
        var conn: HttpURLConnection? = null
        try {
            conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            conn.apply {
                connectTimeout = 5_000
                readTimeout = 10_000
                useCaches = false
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("Cache-Control", "no-store")
                setRequestProperty("User-Agent", USER_AGENT)
                // Declares the length up front so the body streams unbuffered; writing fewer bytes
                // makes the close fail.
                setFixedLengthStreamingMode(bytes)
            }
            // The fixed seed gives the same content each run, and this one chunk is reused for
            // every write.
            val chunk = ByteArray(64 * 1024).also { Random(42L).nextBytes(it) }
            val t0 = SystemClock.elapsedRealtime()
            var sent = 0L
            var cut = false
            try {
                conn.outputStream.use { out ->
                    while (sent < bytes) {
                        // Only the last write is trimmed: with 100,000 bytes, 65,536 go out first
                        // and then 34,464.
                        val n = minOf(chunk.size.toLong(), bytes - sent).toInt()
                        out.write(chunk, 0, n)
                        sent += n
                        // The clock is checked only after a write finishes, so one stalled write
                        // can run past the limit.
                        if (SystemClock.elapsedRealtime() - t0 > hardTimeoutMs) { cut = sent < bytes; break }   // что успели
                    }
                    out.flush()
                }
            } catch (e: IOException) {
                // Closing a body shorter than the declared length throws; what was sent before the
                // cut still counts.
                if (!cut) throw e
            }
            // A cut request gets no answer from the server.
            val code = if (cut) HttpURLConnection.HTTP_OK else conn.responseCode   // дождаться сервера
            // Includes the wait for the response, if any; the 1 ms floor avoids division by zero.
            val elapsed = (SystemClock.elapsedRealtime() - t0).coerceAtLeast(1)
            if (code !in 200..299) return@withContext UploadFact(false, 0.0, sent, "сервер ответил $code")
            // For example, 1,048,576 bytes in 2,000 ms gives 8,388,608 / 2,000 / 1,000, about 4.19
            // Mbit/s.
            val mbps = sent * 8.0 / elapsed / 1_000.0            // байт/мс → Мбит/с
            UploadFact(sent >= MIN_USEFUL_BYTES, mbps, sent, if (sent >= MIN_USEFUL_BYTES) null else "отправлено слишком мало данных")
        } catch (e: Exception) {
            Log.w(TAG, "отдача не удалась: $e")
            UploadFact(false, 0.0, 0, e::class.java.simpleName)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }
}
