/*
 * Shows a scrollable onboarding page: a title, an explanatory paragraph, three titled groups whose
 * content comes from ScreenLambdas.OnboardingScreenKt, a continue button and a closing note. It
 * keeps no state of its own; its only output is the onAccept callback fired by the button.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingScreen(onAccept: () -> Unit) {
    // verticalScroll comes before padding, so the 20 dp padding sits inside the scrolled content
    // and moves with it, keeping the button reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Проверка мобильного интернета")
        Text(
            text = "Приложение отвечает на вопрос, который «палки» на экране не решают: связь плохая " +
                "потому, что сюда не добивает сигнал, потому что сота перегружена, или потому " +
                "что кончился пакет в тарифе. Это три разные беды, и лечатся они по-разному.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Group gets prepared content values from ScreenLambdas rather than lambdas written inline
        // here.
        Group("Зачем местоположение", content = ScreenLambdas.OnboardingScreenKt.whyLocationNote)
        Group("Сколько трафика", content = ScreenLambdas.OnboardingScreenKt.trafficNote)
        Group("Что уходит наружу", content = ScreenLambdas.OnboardingScreenKt.whatIsSentNotes)
        // Pressing only calls onAccept; the caller decides what acceptance leads to.
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
            Text("Продолжить")
        }
        Note("Версия объяснения 1. Подробности — на экране «О приложении».")
    }
}
