/*
 * Runs trip recording as a foreground location service: a start command posts the notification,
 * takes a partial wake lock and schedules a stop after MAX_TRIP_MS, then a coroutine records one
 * point every POINT_EVERY_MS. Each point combines Locator's position with CellReader's cached
 * cell, is handed to Uploader, and its outcome goes into TripState, which the notification text
 * reads. A start command carrying ACTION_STOP, the two-hour timer or stopService all end in
 * onDestroy, which undoes every step in the reverse order of acquisition and resets TripState.
 */
package ru.daltator.app.trip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.daltator.app.Prefs
import ru.daltator.app.R
import ru.daltator.app.geo.Locator
import ru.daltator.app.net.CellReader
import ru.daltator.app.share.Uploader

/**
 * Режим «в поездке»: фоновая служба с уведомлением (в нём — «Остановить»), которая раз в
 * [POINT_EVERY_MS] записывает соту, сигнал и место и отправляет точку на карту. Процессор не
 * спит, пока идёт запись; через [MAX_TRIP_MS] режим выключается сам.
 */
class TripService : Service() {

    companion object {
        const val ACTION_STOP = "ru.daltator.app.trip.STOP"
        const val POINT_EVERY_MS = 20_000L
        /**
         * Two hours, 2 × 60 × 60 × 1000 = 7,200,000 ms; used both as the wake lock timeout and as
         * the delay of autoStop.
         */
        const val MAX_TRIP_MS = 2 * 60 * 60 * 1000L
        private const val CHANNEL = "trip"
        /**
         * The same id is used by startForeground and by the refresh after each point, so the
         * refresh replaces the one notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 7

        /**
         * startForegroundService obliges the service to call startForeground soon after it starts;
         * onStartCommand does that on its first run.
         */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TripService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TripService::class.java))
        }
    }

    /**
     * The coroutine loop runs here, off the main thread; onDestroy cancels the whole scope, which
     * ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Non-null once recording has started; repeated start commands check it so they neither reset
     * the counters nor take a second wake lock.
     */
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * autoStop is posted to the main looper so that it runs stopSelf there, apart from the
     * recording coroutine.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val autoStop = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's «Остановить» action arrives as a start command with this action.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (job != null) return START_NOT_STICKY
        val startedAt = System.currentTimeMillis()
        // TripState must be set before notification() is built, because the notification text
        // reads its counters.
        TripState.update { TripInfo(running = true, startedAtMs = startedAt, lastNote = "Запись началась") }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // The timeout on acquire lets the lock expire by itself after two hours even if onDestroy
        // never runs.
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DaltaTor:trip")
            .apply { acquire(MAX_TRIP_MS) }
        handler.postDelayed(autoStop, MAX_TRIP_MS)
        job = scope.launch {
            // The first point is recorded at once; the next comes POINT_EVERY_MS after the
            // previous one finished, so the spacing is 20 s plus however long recordPoint took.
            while (isActive) {
                recordPoint()
                delay(POINT_EVERY_MS)
            }
        }
        return START_NOT_STICKY
    }

    /** Одна точка: сота и сигнал (CellReader) + место (Locator), сразу на карту или в очередь. */
    private suspend fun recordPoint() {
        val spot = Locator.current(this)
        // Without a position the point is dropped and not counted, so collected counts only points
        // that were built and handed on.
        if (spot == null) {
            TripState.update { it.copy(lastNote = "Нет координат — точка пропущена") }
            return
        }
        val cell = CellReader.cached(this)
        // org.json drops a key whose value is put as null, so when no cell is cached the cell
        // fields are simply absent from the item.
        val item = JSONObject()
            .put("kind", "trip")
            .put("time", System.currentTimeMillis())
            .put("install", Prefs.getInstallId())
            .put("lat", spot.lat).put("lon", spot.lon).put("accuracy", spot.accuracyM)
            .put("tech", cell?.tech?.name).put("ci", cell?.ci).put("tac", cell?.tac)
            .put("pci", cell?.pci).put("band", cell?.band)
            .put("rsrp", cell?.rsrp).put("sinr", cell?.sinr).put("level", cell?.level)
        // Counted before the send, so a point that fails to send is still included in collected.
        TripState.update { it.copy(collected = it.collected + 1) }
        val sent = Uploader.sendItem(item)
        TripState.update {
            // On success sent is set to the whole collected count, not raised by one: after two
            // failed points and one success, collected 3 gives sent 3. An RSRP of -95 is shown as
            // "-95 дБм".
            if (sent) it.copy(sent = it.collected, lastNote = "Точка отправлена: ${cell?.rsrp?.let { r -> "$r дБм" } ?: "сигнал неизвестен"}")
            else it.copy(lastNote = "Нет связи с картой — точки ждут отправки")
        }
        // Rebuilt with the updated TripState so the counters in the notification follow each
        // point.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Registering a channel that already exists is allowed, so doing it on every rebuild is
        // harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Запись поездки", NotificationManager.IMPORTANCE_LOW))
        // An immutable PendingIntent that delivers ACTION_STOP back to this service through
        // onStartCommand.
        val stop = PendingIntent.getService(this, 0,
            Intent(this, TripService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val info = TripState.info.value
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("История покрытия: идёт запись поездки")
            .setContentText("Точек: ${info.collected}, отправлено: ${info.sent}")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Остановить", stop).build())
            .build()
    }

    override fun onDestroy() {
        // Removed first so a pending autoStop cannot call stopSelf on a service that is already
        // being destroyed.
        handler.removeCallbacks(autoStop)
        scope.cancel()
        // The lock may already have expired through its timeout; releasing a lock that is no
        // longer held throws, hence the isHeld check.
        wakeLock?.takeIf { it.isHeld }?.release()
        TripState.reset()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
