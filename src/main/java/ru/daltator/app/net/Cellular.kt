package ru.daltator.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object Cellular {

    private const val TAG = "DaltaTorNet"

    /** Дескриптор захваченной мобильной сети.
     *  [network] = null — сеть не дали (таймаут/отказ).
     *  [release] снимает зарегистрированный запрос сети.
     */
    class Handle internal constructor(
        private val cm: ConnectivityManager,
        private val callback: ConnectivityManager.NetworkCallback,
        val network: Network?,
    ) {
        fun release() {
            // Unregistering a callback that was never registered or is already removed throws.
            // Swallowing that lets release run more than once and on the handle with the empty
            // callback.
            try { cm.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
        }
    }

    /** Запрашивает мобильную сеть с NET_CAPABILITY_INTERNET и ждёт её не дольше
     *  [timeoutMs]. Полученный [Handle] нужно освободить через [Handle.release].
     */
    suspend fun acquire(context: Context, timeoutMs: Long = 12_000L): Handle {
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java)!!
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        var callback: ConnectivityManager.NetworkCallback? = null
        // On timeout the wait is cancelled and network becomes null, but the request stays
        // registered until Handle.release is called.
        val network = try { withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Network?> { cont ->
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // The callback stays registered after the first result and may fire again.
                        // Resuming an already resumed continuation throws, hence the isActive
                        // check.
                        if (cont.isActive) cont.resume(network)
                    }

                    override fun onUnavailable() {
                        Log.w(TAG, "мобильная сеть недоступна")
                        if (cont.isActive) cont.resume(null)
                    }
                }
                // Stored before requestNetwork so that after a timeout or a thrown request the
                // returned Handle still holds this callback and release can unregister it.
                callback = cb
                try {
                    cm.requestNetwork(request, cb)
                } catch (t: Throwable) {
                    if (cont.isActive) {
                        Log.w(TAG, "запрос мобильной сети отклонён: $t")
                        cont.resume(null)
                    }
                }
            }
        } } catch (e: CancellationException) {
            // The caller was cancelled: no Handle is returned, so the request is removed here.
            callback?.let { Handle(cm, it, null).release() }
            throw e
        }
        // Если запрос так и не был зарегистрирован, Handle получает пустой callback.
        val registered = callback
            ?: return Handle(cm, object : ConnectivityManager.NetworkCallback() {}, null)
        return Handle(cm, registered, network)
    }

    /** Подключён ли сейчас Wi-Fi как активная сеть. */
    fun wifiConnected(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
