/*
 * Renders a stateless two-phase email login form. Every value comes in as a parameter and every
 * action goes out through a callback, so the caller owns the state and must set codeSent after a
 * send and busy around each request. Before a code is sent, only the email field and the send
 * button act. Once codeSent is true, the email field locks, a code field appears and the main
 * button submits instead.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Account login screen.
 *
 * Passwordless email login: the address gets a code, the code signs in.
 */
@Composable
fun LoginScreen(
    email: String,
    code: String,
    codeSent: Boolean,
    busy: Boolean,
    error: String?,
    onEmail: (String) -> Unit,
    onCode: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmitCode: () -> Unit,
    onBack: () -> Unit,
) {
    // Scrolling keeps the lower buttons reachable when the content is taller than the screen, for
    // example while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Вход по почте")
        Text(
            "Назовите адрес — придёт код из шести цифр. Пароля нет. " +
                "Вход нужен только для карты: замеры попадут на вашу личную " +
                "карту, где видны только они, и больше ничьи.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // The field is locked while codeSent or busy is true, and this screen offers no control
        // that sets codeSent back to false.
        OutlinedTextField(
            value = email,
            onValueChange = onEmail,
            modifier = Modifier.fillMaxWidth(),
            enabled = !codeSent && !busy,
            label = { Text("Электронная почта") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )

        if (codeSent) {
            // NumberPassword shows a digit keyboard and masks the input. Text passes to onCode
            // unfiltered and uncapped, so any length check belongs to the caller.
            OutlinedTextField(
                value = code,
                onValueChange = onCode,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Код из письма") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
            )
            Note("Код действует 15 минут. Если письма нет — посмотрите в папке «Спам».")
        }

        // The group appears for any non-null error, including an empty string.
        error?.let {
            Group(
                title = "Не получилось",
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The big button means one thing per phase: send the code, or
        // get in. Disabled only while it can't do that.
        Button(
            onClick = if (codeSent) onSubmitCode else onSendCode,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
            enabled = !busy && if (codeSent) code.length >= 4 else email.contains("@"),
        ) {
            // The button is enabled with a code such as "1234" (length 4) but not "123", and
            // before sending only once the email contains '@'. The label checks busy first so it
            // describes the request in flight: busy with codeSent reads as checking the code, and
            // busy alone reads as sending the mail.
            Text(
                when {
                    busy && codeSent -> "Проверяю код…"
                    busy -> "Отправляю письмо…"
                    codeSent -> "Войти"
                    else -> "Прислать код"
                },
            )
        }

        // Resend reuses onSendCode with the already locked address. It is hidden during requests
        // so sends cannot overlap from here.
        if (codeSent && !busy) {
            TextButton(
                onClick = onSendCode,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отправить код ещё раз") }
        }

        // Back stays enabled even while busy.
        TextButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Назад") }

        Note(
            "Почта хранится на сервере только для того, чтобы вы могли " +
                "войти со второго телефона и увидеть свои же замеры. В самих " +
                "замерах её нет.",
        )
    }
}
