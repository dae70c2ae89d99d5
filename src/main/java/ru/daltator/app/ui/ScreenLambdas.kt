package ru.daltator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda lives in an object property, so it is created once and the same instance is reused
 * on every recomposition.
 */
// Not named ComposableSingletons: the Compose compiler generates classes of that name (with the
// same nested JVM names) for the screens' own lambdas.
internal object ScreenLambdas {

    // =========================================================================
    // LoginScreen.kt
    // =========================================================================

    object LoginScreenKt {
        /**
         * This is the address form before a code is sent, with busy = true and no error. Every
         * callback is a no-op, so nothing here changes state.
         */
        internal val busyAddressForm: @Composable () -> Unit = {
            LoginScreen(
                email = "",
                code = "",
                codeSent = false,
                onSendCode = {},
                onSubmitCode = {},
                onEmail = {},
                onCode = {},
                error = null,
                busy = true,
                onBack = {},
            )
        }

        /**
         * This is the address form showing a connection error with busy off. The callbacks do
         * nothing.
         */
        internal val addressFormWithError: @Composable () -> Unit = {
            LoginScreen(
                email = "",
                code = "",
                codeSent = false,
                onSendCode = {},
                onSubmitCode = {},
                onEmail = {},
                onCode = {},
                error = "Ошибка соединения: не удалось подключиться",
                busy = false,
                onBack = {},
            )
        }

        /**
         * The RowScope receiver fits a row content slot, so this lambda holds only the label text.
         */
        internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Прислать код заново",
            )
        }

        internal val notNowLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Не сейчас",
            )
        }
    }

    // =========================================================================
    // MeasuringScreen.kt
    // =========================================================================

    object MeasuringScreenKt {
        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Отменить",
            )
        }
    }

    // =========================================================================
    // OnboardingScreen.kt
    // =========================================================================

    object OnboardingScreenKt {
        internal val whyLocationNote: @Composable ColumnScope.() -> Unit = {
            Note(
                "Android не отдаёт приложениям данные о сотах — ни уровень, ни идентификатор — без разрешения на местоположение. Это правило системы: по набору сот вокруг положение вычисляется и без GPS. Без разрешения проверка увидит только скорость.",
            )
        }

        /**
         * By this text the upload is a quarter of the download, so 1, 4 or 8 MB down means 0.25, 1
         * or 2 MB up. The wording must change if those sizes do.
         */
        internal val trafficNote: @Composable ColumnScope.() -> Unit = {
            Note(
                "Проверка скачивает выбранный вами объём — 1, 4 или 8 МБ — и отправляет вчетверо меньше. Объём меняется на главном экране перед проверкой.",
            )
        }

        /**
         * Two notes stack in the column. The first covers sending while it is off, and the second
         * lists what is sent once it is enabled.
         */
        internal val whatIsSentNotes: @Composable ColumnScope.() -> Unit = {
            Note(
                "Ничего — пока вы сами не включите отправку замеров на карту. Отчёт о проверке уходит только туда, куда вы его отправите кнопкой «Поделиться».",
            )
            Note(
                "Если включите отправку, замер попадёт на общую карту качества связи: координаты, оператор, сота, сигнал и скорость. Номер телефона, IMEI и что вы делаете в интернете не передаются — приложение их не читает вовсе.",
            )
        }

        internal val continueLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Понятно, дальше",
            )
        }
    }
}
