/*
 * Covers trip recording through the screen and directly on TripService, and updates: checking,
 * downloading and installing, with down-the-line failures and resuming. The trip tests look at the
 * notification, the wake lock, TripState and the server's printed items; the stop tests drive the
 * service by hand and advance the main looper's clock. The update tests go through the About
 * screen or call Updater directly and check toasts, UpdateProgress stages and the downloaded file.
 */
package ru.daltator.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ru.daltator.app.trip.TripService
import ru.daltator.app.trip.TripState
import ru.daltator.app.update.UpdateProgress
import ru.daltator.app.update.UpdateStage
import ru.daltator.app.update.Updater
import ru.daltator.host.Server

class TripAndUpdateTest : AppTest() {

    @Test
    fun tripRecordsAndSendsPointsUntilStopped() {
        launchHome()
        d.tap("В дороге")
        waitText("Нужен вход по почте")
        // Without a sign-in the trip screen asks for one and keeps «Начать поездку» disabled.
        assertTrue(d.screen().contains("[Начать поездку] (недоступна)"))
        d.back()
        signIn()
        d.relaunch()
        d.tap("В дороге")
        d.tap("Начать поездку")
        // The foreground notification is handed on with its «Остановить» action.
        assertTrue(d.handedOn.any { it.startsWith("notification: История покрытия") && it.endsWith("[Остановить]") })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The first point is recorded as soon as the trip starts, so one send arrives well within
        // 30 s.
        assertTrue(d.waitUntil(30_000) { TripState.info.value.sent >= 1 })
        waitText("Точек записано")
        serverSaid { it.startsWith("stub: item {\"kind\":\"trip\"") && it.contains("\"ci\":25600001") }

        d.tap("Остановить поездку")
        assertNull(d.trip)
        // Stopping releases the wake lock in onDestroy, and TripState.reset clears running.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(TripState.info.value.running)
        waitText("[Начать поездку]")
    }

    @Test
    fun tripStopsFromItsNotificationAndAfterTwoHours() {
        grant()
        // The service is started directly without the UI: flags 0, start id 1.
        val byHand = Robolectric.buildService(TripService::class.java).create().startCommand(0, 1)
        // The only notification's first action is «Остановить»; its saved intent carries
        // ACTION_STOP.
        val stop = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions[0].actionIntent
        // Delivered as a second start command, that intent makes the service stop itself.
        byHand.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(byHand.get()).isStoppedBySelf)
        byHand.destroy()

        val alone = Robolectric.buildService(TripService::class.java).create().startCommand(0, 1)
        // At 119 minutes the two-hour autoStop has not yet fired; one more minute reaches
        // MAX_TRIP_MS and it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119))
        assertFalse(shadowOf(alone.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(alone.get()).isStoppedBySelf)
        alone.destroy()
    }

    @Test
    fun updateIsFoundDownloadedAndInstalled() {
        launchHome()
        d.tap("О приложении")
        d.tap("Проверить обновления")
        assertTrue(d.waitUntil(10_000) { d.handedOn.lastOrNull() == "toast: Есть новая версия 1.0.12 — карточка на главном экране" })
        d.back()
        waitText("Есть новая версия 1.0.12")
        d.tap("Скачать и установить")
        waitText("[Установить]", 30_000)
        d.tap("Установить")
        assertEquals("install: content://ru.daltator.app.files/updates/daltator-12.apk", d.handedOn.last())
        // The downloaded file must have all 3,000,000 bytes.
        assertEquals(3_000_000L, File(app.filesDir, "updates/daltator-12.apk").length())
    }

    @Test
    fun upToDateAndFailedChecksAreSaid() {
        // The server is started with "--latest", "11", and the expected toast is that the
        // installed version is the latest.
        Server.start("--latest", "11")
        launchHome()
        d.tap("О приложении")
        d.tap("Проверить обновления")
        assertTrue(d.waitUntil(10_000) { d.handedOn.lastOrNull() == "toast: У вас последняя версия" })
        Server.down()
        d.tap("Проверить обновления")
        assertTrue(d.waitUntil(10_000) { d.handedOn.lastOrNull() == "toast: Не удалось проверить обновления — нет связи с сервером" })
        d.back()
        // A failed or up-to-date check leaves no update card on Home.
        assertFalse(text().contains("Есть новая версия"))
    }

    @Test
    fun downloadPausesWithoutConnectionAndGoesOn() {
        // The rate option slows the server so the download is still running when the server goes
        // down.
        Server.start("--rate", "400000")
        launchHome()
        val latest = Updater.check().latest!!
        val seen = CopyOnWriteArrayList<UpdateProgress>()
        var file: File? = null
        val t = thread { file = Updater.download(app, latest, { seen += it }) }
        // Waits for more than 400,000 bytes: of 3,000,000 that is at least 13.3%, so percent is at
        // least 13, which is the lower bound checked below.
        while (seen.lastOrNull()?.let { it.bytes > 400_000 } != true) Thread.sleep(20)
        Server.down()
        while (seen.none { it.paused }) Thread.sleep(20)
        // While paused the stage stays DOWNLOADING, with a known size and a partial percentage.
        assertTrue(seen.last().let { it.stage == UpdateStage.DOWNLOADING && it.known && it.percent in 13..99 })
        Server.up()
        t.join(60_000)
        assertEquals(3_000_000L, file!!.length())
        assertEquals(UpdateStage.READY, seen.last().stage)
        // A 206 answer shows the download carried on from the bytes it already had instead of
        // starting over.
        serverSaid { it.startsWith("stub: GET /files/daltator-1.0.12.apk -> 206") }
    }
}
