/*
 * Verifies the emailed code; on success it records the account, enables sharing, resets the form
 * and pops the screen, else shows the error.
 */
package ru.daltator.app

import androidx.compose.runtime.MutableState

import ru.daltator.app.share.ApiResult
import ru.daltator.app.share.Auth
import ru.daltator.app.ui.NavStack

private suspend fun submitLoginCode(
    nav: NavStack,
    loginEmail: MutableState<String>,
    loginCode: MutableState<String>,
    account: MutableState<String?>,
    share: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
    loginError: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
) {
    when (val r = Auth.verifyCode(loginEmail.value, loginCode.value)) {
        is ApiResult.Ok -> {
            // Prefers the email stored in Prefs, falling back to the typed address if it is null.
            account.value = Prefs.email ?: loginEmail.value
            share.value = true; Prefs.shareEnabled = true
            loginCode.value = ""
            codeSent.value = false
            nav.pop()
        }
        is ApiResult.Failed -> loginError.value = r.message
    }
    loginBusy.value = false
}
