/*
 * Asks the server to send a login code to the entered email and updates the login form state from
 * the result.
 */
package ru.daltator.app

import androidx.compose.runtime.MutableState

import ru.daltator.app.share.ApiResult
import ru.daltator.app.share.Auth

private suspend fun requestLoginCode(
    loginEmail: MutableState<String>,
    codeSent: MutableState<Boolean>,
    loginCode: MutableState<String>,
    loginError: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
) {
    when (val r = Auth.requestCode(loginEmail.value)) {
        is ApiResult.Ok -> {
            codeSent.value = true
            loginCode.value = ""
        }
        is ApiResult.Failed -> loginError.value = r.message
    }
    // Reached after both branches, so busy clears on success and on failure.
    loginBusy.value = false
}
