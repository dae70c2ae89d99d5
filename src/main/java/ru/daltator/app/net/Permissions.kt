package ru.daltator.app.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Утилиты для проверки разрешений. */
object Permissions {

    /**
     * Only fine location is checked, so an app holding just coarse location counts as not granted.
     */
    fun locationGranted(context: Context) = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun phoneStateGranted(context: Context) = ContextCompat.checkSelfPermission(
        context, Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED

    /** Уведомления (Android 13+); на старых версиях выдается install-time. */
    fun notificationsGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Системные «Службы геолокации» включены. */
    fun locationEnabled(context: Context): Boolean {
        // A missing LocationManager counts as location services being off.
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // Any exception from the system call also reads as disabled, so the caller gets false
        // rather than a crash.
        return runCatching { lm.isLocationEnabled }.getOrDefault(false)
    }

    /** Ячейки достижимы: выдано разрешение И включены службы геолокации. */
    fun canSeeCells(context: Context): Boolean =
        locationGranted(context) && locationEnabled(context)

    /**
     * Разрешения, которых ещё нет. POST_NOTIFICATIONS сюда не входит.
     */
    fun missing(context: Context): List<String> = buildList {
        // Location comes first in the list, then phone state, and the list is empty when both are
        // granted.
        if (!locationGranted(context)) add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!phoneStateGranted(context)) add(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * То же, что [missing], но для запуска теста из поездки: дополнительно запрашивается
     * POST_NOTIFICATIONS.
     */
    fun missingForTrip(context: Context): List<String> = buildList {
        addAll(missing(context))
        // Below Android 13 this never adds anything, because notificationsGranted is always true
        // there.
        if (!notificationsGranted(context)) add(Manifest.permission.POST_NOTIFICATIONS)
    }
}
