/*
 * Finds one position for a measurement, preferring GPS over the network provider. On API 30 and
 * later it first asks the first enabled provider for a fresh fix, waiting up to 10 s. Otherwise it
 * takes the newest last-known location from the enabled providers. The result is returned as a
 * Spot with its accuracy and its age in seconds.
 */
package ru.daltator.app.geo

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.daltator.app.net.Permissions
import ru.daltator.app.report.Spot

/** Место замера для карты: только с разрешением и включённой геолокацией. */
object Locator {
    /**
     * A single background thread receives every getCurrentLocation callback.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Разрешение на местоположение выдано и геолокация включена. */
    fun ready(context: Context): Boolean = Permissions.canSeeCells(context)

    /** Свежая точка (ждём не дольше 10 с), иначе последняя известная; null — места нет. */
    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Spot? {
        if (!ready(context)) return null
        val lm = context.applicationContext.getSystemService(LocationManager::class.java) ?: return null
        // A provider whose isProviderEnabled throws is treated as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        val fresh = providers.firstOrNull()?.let { provider ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@let null
            withTimeoutOrNull(10_000) {
                // The isActive checks stop a late callback, arriving after the timeout or after
                // the failure branch, from resuming a second time. A null fix also falls through
                // to last known.
                suspendCancellableCoroutine<Location?> { cont ->
                    runCatching { lm.getCurrentLocation(provider, null, executor) { if (cont.isActive) cont.resume(it) } }
                        .onFailure { if (cont.isActive) cont.resume(null) }
                }
            }
        }
        val loc = fresh ?: providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?: return null
        // Integer division truncates: a fix stamped 2.5 s ago gives 2. A timestamp in the future
        // gives 0.
        val ageSec = ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000_000L).coerceAtLeast(0)
        return Spot(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null, ageSec)
    }
}
