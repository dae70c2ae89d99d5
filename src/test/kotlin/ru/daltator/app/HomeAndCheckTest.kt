/*
 * Drives the app on the played phone through consent, the Home screen's view of the phone, the
 * volume choice, a full check with its result, and cancelling a check. Each test changes phone
 * properties, taps visible labels through the Driver and then checks the screen text, what the app
 * handed to the system (d.handedOn), persisted Prefs, ResultStore or the server's printed lines.
 * The last test calls Upload.run directly to check how the hard timeout is counted.
 */
package ru.daltator.app

import android.Manifest
import android.net.ConnectivityManager
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.daltator.app.net.Upload
import ru.daltator.app.report.ResultStore
import ru.daltator.app.rules.Fmt
import ru.daltator.app.rules.Verdict
import ru.daltator.app.safety.Consent
import ru.daltator.host.Phone
import ru.daltator.host.Server

class HomeAndCheckTest : AppTest() {

    @Test
    fun consentLeadsToHomeAndIsKept() {
        launch()
        // These fragments come from the onboarding notes and headings, so changing that wording
        // breaks this check.
        listOf("Зачем местоположение", "Сколько трафика", "Что уходит наружу",
            "без разрешения на местоположение", "вчетверо меньше", "Ничего — пока вы сами")
            .forEach { assertTrue(it, text().contains(it)) }
        d.tap("Продолжить")
        // The first thing handed to the system after «Продолжить» is the request for fine
        // location.
        assertTrue(d.handedOn.last().startsWith("asks: ${Manifest.permission.ACCESS_FINE_LOCATION}"))
        assertTrue(d.allow())
        assertEquals(Consent.CURRENT_VERSION, Prefs.consentVersion)
        // The band label appears only after Home, now allowed, has read the serving cell.
        waitText("B3 (1800 МГц)")
        d.relaunch()
        // After a relaunch the stored consent skips onboarding and the app opens directly on Home.
        assertTrue(text().startsWith("Мобильный интернет"))
    }

    @Test
    fun homeShowsThePhonesState() {
        Consent.accept()
        launch()
        assertTrue(text().contains("Нужен доступ к местоположению"))
        // Without the location permission Home shows no signal level row.
        assertFalse(text().contains("Уровень"))
        d.tap("Разрешить")
        d.allow()
        listOf("МегаФон", "4G (LTE)", "-95 дБм — средний", "15 дБ", "B3 (1800 МГц)")
            .forEach { assertTrue(it, text().contains(it)) }
        assertFalse(text().contains("Роуминг"))

        // phone() loads the properties file and overrides these keys; an empty neighbours value
        // removes the neighbouring cells.
        phone("roaming" to "true", "data" to "false", "network" to "NR", "location" to "false",
            "serving" to "NR,68719476,7701,500,636666,-85,-10,20", "neighbours" to "")
        // Pausing and resuming the activity makes Home read the phone again.
        d.controller.pause().resume()
        waitText("n78 (3500 МГц)")
        listOf("5G", "-85 дБм — хороший", "Роуминг", "Мобильные данные выключены", "Включите геолокацию")
            .forEach { assertTrue(it, text().contains(it)) }
        d.tap("Открыть настройки")
        assertEquals("intent: ${Settings.ACTION_LOCATION_SOURCE_SETTINGS}", d.handedOn.last())

        phone("sim" to "absent")
        d.controller.pause().resume()
        waitText("SIM-карта не готова")
        // With no SIM the check button is still shown, but it is disabled.
        assertTrue(d.screen().contains("[Проверить здесь и сейчас] (недоступна)"))
    }

    @Test
    fun volumeChoiceIsKept() {
        launchHome()
        d.tap("1 МБ")
        assertEquals(1, Prefs.volumeMb)
        d.relaunch()
        // The chosen volume survives a relaunch and is marked with ✓.
        assertTrue(d.screen().contains("[1 МБ] ✓"))
    }

    @Test
    fun checkHereAndNowEndsOnItsResult() {
        launchHome()
        d.tap("Проверить здесь и сейчас")
        assertTrue(text().contains("Идёт проверка"))
        // Cancelling while the check runs leads back to Home.
        d.tap("Прерываю проверку…")
        assertTrue(text().startsWith("Мобильный интернет"))

        val r = check()
        val m = r.measurement
        // check() sets 1 MB, so the download is 1 shl 20 = 1,048,576 bytes and the upload a
        // quarter of it, 1 shl 18 = 262,144, as the onboarding note promises.
        assertEquals(1L shl 20, m.download!!.bytes)
        assertEquals(1L shl 18, m.upload!!.bytes)
        assertTrue(m.ping!!.answered && m.dnsOk == true && m.cell!!.ci == 25600001L)
        assertEquals(Verdict.OK, r.assessment.verdict)
        listOf(r.assessment.verdict.title, r.assessment.subtitle, r.assessment.facts.confidence.label)
            .forEach { assertTrue(it, text().contains(it)) }

        d.tap("Отправить диагностику")
        assertEquals("share: «Отправить отчёт о проверке»\n" + r.toText(), d.handedOn.last())
        // With activity checking on, the share intent finds no handler and the app shows a toast
        // instead.
        shadowOf(app).checkActivities(true)
        d.tap("Отправить диагностику")
        assertEquals("toast: Не нашлось приложения для отправки", d.handedOn.last())

        d.tap("Посмотреть детали")
        listOf(Fmt.mbps(m.download!!.mbps), Fmt.mbps(m.upload!!.mbps), "25600001", "${m.dnsMs} мс")
            .forEach { assertTrue(it, text().contains(it)) }
        d.back()
        // Two steps back: from the details to the result, then from the result to Home.
        d.back()
        assertTrue(text().startsWith("Мобильный интернет") && d.screen().contains("[Последний отчёт]"))

        d.relaunch()
        d.tap("Последний отчёт")
        assertTrue(text().contains(r.assessment.subtitle))
        assertEquals(r, ResultStore.last)
    }

    @Test
    fun cancelledCheckLetsGoOfTheMobileNetwork() {
        // The live list of registered network callbacks: it is non-empty while the check holds a
        // mobile network request and empty once that request is released.
        val requests = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // With mobile data off, the check is still waiting for the network when it is cancelled.
        phone("data" to "false")
        launchHome()
        d.tap("Проверить здесь и сейчас")
        assertTrue(d.waitUntil(5_000) { requests.isNotEmpty() })
        d.tap("Прерываю проверку…")
        assertTrue("cancelled while waiting for the network", d.waitUntil(5_000) { requests.isEmpty() })

        // With no arguments the phone returns to the file's values, so this time the check reaches
        // the measurement.
        phone()
        // Blob downloads counted before the tap, so a larger count shows that this check's
        // download has started.
        val downloads = Server.lines.count { it.startsWith("stub: GET /api/blob ") }
        d.tap("Проверить здесь и сейчас")
        assertTrue(d.waitUntil(15_000) { Server.lines.count { it.startsWith("stub: GET /api/blob ") } > downloads })
        d.tap("Прерываю проверку…")
        assertTrue("cancelled while measuring", d.waitUntil(5_000) { requests.isEmpty() })
    }

    @Test
    fun uploadCutByItsTimeoutCountsWhatWasSent() = runBlocking {
        Phone.startClock()
        // Int.MAX_VALUE bytes can never finish within 300 ms, so the hard timeout ends the upload;
        // it must still count as ok, with at least 1 shl 16 = 65,536 bytes and a positive speed.
        val up = Upload.run(null, "https://speedtest.example", Int.MAX_VALUE, hardTimeoutMs = 300)
        assertTrue("$up", up.ok && up.bytes in (1L shl 16) until Int.MAX_VALUE && up.mbps > 0)
    }
}
