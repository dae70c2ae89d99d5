/*
 * Measures download speed by fetching a blob of the requested size from the server's /api/blob
 * endpoint, over the given Network or the default route, and packs the result into a DownloadFact.
 * A non-2xx status, an empty body or any exception yields ok false with zero speed. The connection
 * is disconnected in finally on every path.
 */
package ru.daltator.app.net

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daltator.app.rules.DownloadFact

object Download {
    private const val TAG = "DaltaTorNet"
    private const val USER_AGENT = "DaltaTor/Android"
    /**
     * Smaller downloads still report their measured speed, but the fact is marked not ok with an
     * error.
     */
    private const val MIN_USEFUL_BYTES = 256 * 1024

    /** Закачка blob размером [bytes] с [baseUrl]; если задана [network] — через неё. */
    suspend fun run(
        network: Network?,
        baseUrl: String,
        bytes: Int = 4 * 1024 * 1024,
        hardTimeoutMs: Long = 10_000,
    ): DownloadFact = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/blob?bytes=$bytes")
        var conn: HttpURLConnection? = null
        try {
            conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.useCaches = false
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Cache-Control", "no-store")
            conn.setRequestProperty("User-Agent", USER_AGENT)
            // start is taken before responseCode triggers the connection, so ttfbMs includes
            // connecting and waiting for the response headers.
            val start = SystemClock.elapsedRealtime()
            val code = conn.responseCode
            if (code !in 200..299) {
                return@withContext DownloadFact(
                    ok = false, mbps = 0.0, ttfbMs = 0, bytes = 0,
                    error = "сервер ответил $code",
                )
            }
            var total = 0L
            var firstByte = -1L
            val buf = ByteArray(32 * 1024)
            conn.inputStream.use { input ->
                while (true) {
                    // Each read may block for up to the 5 s readTimeout, and the hard limit is
                    // checked only after a read returns, so the loop can run past hardTimeoutMs.
                    val n = input.read(buf)
                    if (n < 0) break
                    if (firstByte < 0) firstByte = SystemClock.elapsedRealtime()
                    total += n
                    // По истечении hardTimeoutMs прекращаем и считаем
                    // по тому, что успели получить
                    if (SystemClock.elapsedRealtime() - start > hardTimeoutMs) break
                }
            }
            val end = SystemClock.elapsedRealtime()
            if (total <= 0 || firstByte < 0) {
                return@withContext DownloadFact(
                    ok = false, mbps = 0.0, ttfbMs = 0, bytes = 0,
                    error = "сервер не прислал данных",
                )
            }
            // Speed counts only from the first byte to the end, which leaves the time to first
            // byte out, and coerceAtLeast prevents division by zero. Example: 4,194,304 bytes over
            // 2000 ms gives 33,554,432 bits / 2000 / 1000 ≈ 16.8 Mbps.
            val activeMs = (end - firstByte).coerceAtLeast(1)
            val mbps = total * 8.0 / activeMs / 1000.0
            DownloadFact(
                ok = total >= MIN_USEFUL_BYTES,
                mbps = mbps,
                ttfbMs = firstByte - start,
                bytes = total,
                error = if (total >= MIN_USEFUL_BYTES) null else "получено слишком мало данных",
            )
        } catch (e: Exception) {
            Log.w(TAG, "закачка не удалась: $e")
            DownloadFact(ok = false, mbps = 0.0, ttfbMs = 0, bytes = 0, error = e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }
}
