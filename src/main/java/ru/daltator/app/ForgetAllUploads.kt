/*
 * Calls Auth.forgetThisPhone and turns the outcome into a status message in forgetState.
 */
package ru.daltator.app

import androidx.compose.runtime.MutableState

import ru.daltator.app.share.ApiResult
import ru.daltator.app.share.Auth

private suspend fun forgetAllUploads(forgetState: MutableState<String?>) {
    // Non-Ok results become -1; a missing token is checked before the count.
    val n = (Auth.forgetThisPhone() as? ApiResult.Ok)?.value ?: -1
    forgetState.value = when {
        Prefs.authToken == null -> "Сначала войдите по почте"
        n < 0 -> "Не удалось связаться с сервером — попробуйте позже"
        n == 0 -> "На сервере не было ваших замеров"
        else -> "Удалено замеров: $n"
    }
}
