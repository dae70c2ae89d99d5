/*
 * Covers the map account: sign-in by an emailed code, with its validation and error messages, and
 * signing out; sending a measurement at once or keeping it queued until the next check; an expired
 * session; and the three outcomes of forgetting this phone. The tests take the server down and up
 * between steps, read the code the server issued and check Prefs, DeviceKeys and the server's
 * printed lines.
 */
package ru.daltator.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.daltator.app.share.DeviceKeys
import ru.daltator.host.Server

class MapTest : AppTest() {

    @Test
    fun signInByEmailCodeAndOut() {
        launchHome()
        d.tap("Войти")
        // An address without @ keeps «Прислать код» disabled, while "user@mail" enables it but is
        // rejected with an error message.
        d.type("Электронная почта", "user.mail.example")
        assertTrue(d.screen().contains("[Прислать код] (недоступна)"))
        d.type("Электронная почта", "user@mail")
        d.tap("Прислать код")
        waitText("Адрес почты выглядит неверно")
        Server.down()
        d.tap("Прислать код")
        waitText("Нет связи с сервером")
        Server.up()

        // Entered in mixed case, the address is stored and looked up in lower case, as the later
        // Prefs.email check shows.
        d.type("Электронная почта", "User@Mail.example")
        d.tap("Прислать код")
        waitText("Код из письма")
        val code = Server.codeFor("user@mail.example")!!
        // A code guaranteed to differ from the real one, so this attempt must fail.
        d.type("Код из письма", if (code == "000000") "111111" else "000000")
        d.tap("Войти")
        waitText("Код неверный или устарел")
        d.type("Код из письма", code)
        d.tap("Войти")
        waitText("Вход выполнен")
        assertEquals("user@mail.example", Prefs.email)
        assertNotNull(Prefs.authToken)
        assertNotNull(DeviceKeys.deviceId)
        // A successful sign-in also switches sending to the map on.
        assertTrue(Prefs.shareEnabled && d.screen().contains("[on]"))
        d.tap("Открыть карту")
        assertEquals("open: https://coverage.example", d.handedOn.last())

        d.tap("О приложении")
        d.tap("Политика конфиденциальности")
        assertEquals("open: https://coverage.example/privacy", d.handedOn.last())
        d.tap("Выйти из учётной записи")
        waitText("Вход не выполнен")
        assertNull(Prefs.authToken)
        assertFalse(Prefs.shareEnabled)
        // Signing out is also reported to the server, not only cleared locally.
        serverSaid { it.startsWith("stub: POST /api/auth/logout -> 200") }
    }

    @Test
    fun measurementReachesTheMapNowOrWithTheNextCheck() {
        signIn()
        launchHome()
        Server.down()
        check()
        // With the server down the check's measurement stays in the queue.
        waitText("Нет связи с сервером — отправлю при следующей проверке")
        assertEquals(1, Prefs.queue.size)
        Server.up()
        // The next check sends the queued measurement together with the new one, so the server
        // stores 2.
        d.tap("Сделать новый замер")
        waitText("Результат", 90_000)
        waitText("Замер добавлен на вашу карту")
        assertTrue(Prefs.queue.isEmpty())
        serverSaid { it.startsWith("stub: stored 2 measurement(s) for user@mail.example") }
    }

    @Test
    fun expiredSessionIsSaid() {
        signIn()
        // The server rejects this token: the app clears it but keeps the measurement in the queue.
        Prefs.authToken = "expired"
        launchHome()
        check()
        waitText("Сеанс истёк — войдите по почте заново")
        assertNull(Prefs.authToken)
        assertEquals(1, Prefs.queue.size)
    }

    @Test
    fun forgettingThisPhoneHasThreeOutcomes() {
        signIn("two@mail.example")
        // The second sign-in enrolls another phone for the same address; with it, forgetting this
        // phone only unlinks the phone and the account stays.
        signIn("two@mail.example")
        launchHome()
        d.tap("О приложении")
        Server.down()
        d.tap("Удалить мои замеры")
        // While the server is down nothing is sent and the phone keeps its device id.
        waitText("Нет связи с картой. Ничего не отсылали")
        assertNotNull(DeviceKeys.deviceId)
        Server.up()
        d.tap("Удалить мои замеры")
        waitText("Ваше устройство отвязано от аккаунта. Аккаунт e-mail остался")
        assertNull(DeviceKeys.deviceId)

        signIn("one@mail.example")
        d.tap("Удалить мои замеры")
        waitText("Ваше устройство отвязано, аккаунт email удалён")
        assertNull(DeviceKeys.deviceId)
        assertNull(Prefs.authToken)
        serverSaid { it == "stub: account one@mail.example deleted" }
    }
}
