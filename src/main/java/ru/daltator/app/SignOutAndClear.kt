/*
 * Logs out and turns off map sharing in both the UI state and Prefs.
 */
package ru.daltator.app

import androidx.compose.runtime.MutableState

import ru.daltator.app.share.Auth

private suspend fun signOutAndClear(
    account: MutableState<String?>,
    share: MutableState<Boolean>,
) {
    Auth.logout()
    account.value = null
    share.value = false; Prefs.shareEnabled = false
}
