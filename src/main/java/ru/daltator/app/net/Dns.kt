/*
 * Resolves a host name through the given Network, or through the system resolver when it is null.
 * resolve times the lookup into a DnsResult, and firstAddress returns only the first address as
 * text. Both run the blocking lookup on the IO dispatcher.
 */
package ru.daltator.app.net

import android.net.Network
import android.os.SystemClock
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Dns {

    /** DNS-резолв. Если задана [network] — через неё, иначе через системный резолвер. */
    suspend fun resolve(network: Network?, host: String): DnsResult = withContext(Dispatchers.IO) {
        val t0 = SystemClock.elapsedRealtime()
        try {
            // The elvis falls back to InetAddress only when network is null; an empty array gives
            // ok false with zero addresses.
            val addrs = network?.getAllByName(host) ?: InetAddress.getAllByName(host)
            val ok = addrs.isNotEmpty()
            DnsResult(ok, SystemClock.elapsedRealtime() - t0, addrs.size, null)
        } catch (e: Exception) {
            // Any lookup failure is reported as the exception's simple class name, with elapsed
            // time still measured.
            DnsResult(false, SystemClock.elapsedRealtime() - t0, 0, e.javaClass.simpleName)
        }
    }

    /** Первый адрес host; null, если резолв не удался или адресов нет. */
    suspend fun firstAddress(network: Network?, host: String): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val addrs = network?.getAllByName(host) ?: InetAddress.getAllByName(host)
                addrs.firstOrNull()?.hostAddress
            }.getOrNull()
        }
}
