package ru.daltator.app

import android.Manifest
import android.app.Application
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.daltator.app.report.Report
import ru.daltator.app.report.ResultStore
import ru.daltator.app.safety.Consent
import ru.daltator.app.share.ApiResult
import ru.daltator.app.share.Auth
import ru.daltator.app.share.DeviceKeys
import ru.daltator.app.trip.TripState
import ru.daltator.host.Driver
import ru.daltator.host.Phone
import ru.daltator.host.Server

/** The app on the played phone (stubs/phone.properties) with the server stand-in running. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var d: Driver

    @Before
    fun phoneAndServer() {
        Server.start()
        Phone.apply(Phone.load())
        Prefs.init(app)
        ResultStore.last = null
        TripState.reset()
    }

    fun phone(vararg changes: Pair<String, String>) =
        Phone.apply(Phone.load().apply { changes.forEach { (k, v) -> setProperty(k, v) } })

    fun grant(vararg perms: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)) =
        shadowOf(app).grantPermissions(*perms)

    /** Consent given earlier, permissions granted: the app opens on Home. */
    fun launchHome(): Driver {
        Consent.accept()
        grant()
        return launch()
    }

    fun launch() = Driver { }.launch().also { d = it }

    fun text() = d.screen().joinToString("\n")

    fun waitText(part: String, ms: Long = 15_000) =
        assertTrue("«$part» not on:\n${text()}", d.waitUntil(ms) { text().contains(part) })

    /** The stand-in printed such a line (it prints a request's line once it has answered). */
    fun serverSaid(line: (String) -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (Server.lines.none(line)) {
            assertTrue("not in the stand-in's output", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Signs in as a new phone of [email] through the app's own Auth, as Login does. */
    fun signIn(email: String = "user@mail.example") = runBlocking {
        Auth.requestCode(email)
        var code: String? = null
        val end = System.currentTimeMillis() + 5_000
        while (code == null && System.currentTimeMillis() < end) { Thread.sleep(20); code = Server.codeFor(email) }
        assertTrue(DeviceKeys.installEnrollment((Auth.verifyCode(email, code!!) as ApiResult.Ok).value))
        Prefs.shareEnabled = true
    }

    /** Home -> "Проверить здесь и сейчас" -> the Result screen; the report it shows. */
    fun check(): Report {
        Prefs.volumeMb = 1
        d.tap("Проверить здесь и сейчас")
        waitText("Результат", 90_000)
        return ResultStore.last!!
    }
}
