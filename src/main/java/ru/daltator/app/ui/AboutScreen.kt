/*
 * Draws a stateless, vertically scrolling information screen built from text groups, with buttons
 * that hand every action back to the caller through lambdas. The screen keeps no state of its own
 * apart from the scroll position. Only two inputs change what appears: whether account is null,
 * and whether forgetState is null. Sign-out, deletion, map, privacy and update checks all happen
 * outside this code.
 */
package ru.daltator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daltator.app.BuildConfig

/**
 * A null account means signed out, and any non-null string is shown as the signed-in account. A
 * non-null forgetState is shown as a note above the delete button. Each lambda runs only when its
 * button is tapped.
 */
@Composable
fun AboutScreen(
    account: String?,
    onSignOut: () -> Unit,
    forgetState: String?,
    onForget: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // Scroll is applied before padding, so the 20 dp inset sits inside the scrollable area and
    // moves with the content. spacedBy puts 14 dp between each direct child.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("О приложении")

        Text(
            "«Проверка мобильного интернета» отвечает на вопрос, который «палки» " +
                "на экране не решают: связь плохая из-за слабого сигнала, из-за " +
                "перегруженной соты или из-за ограничения тарифа.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Group("Что уходит на сервер при включённой отправке") {
            // Each string becomes one Bullet, in list order, so adding or removing a point here
            // only means editing the list.
            listOf(
                "Качество канала по пути: сколько и откуда теряется пакетов, " +
                    "корреляция потерь с уровнем сигнала.",
                "Уровень и тип сигнала (сеть и её тип), давность замера сети.",
                "Уверенность распознавания типа сети и примерное округление — " +
                    "диагностику пропускаем, только когда и то и другое надёжно.",
                "Условные номера базы БС (таблица, покрытая телефоном, и id соты, " +
                    "если доступны) — только чтобы принять условный замер; точные " +
                    "координаты из них телефон не берёт и не посылает. Если на " +
                    "устройстве базы нет, таких полей в замере нет вовсе.",
                "Неосновная сим-карта (cell_link_degraded_sim) и базовый уровень " +
                    "отдельно от связи через спутник — только для теста ограничения " +
                    "тарифа, не обычных замеров.",
                "Модель телефона, версия Android, тип развёртывания приложения.",
                "Зачётные данные замера только по явному решению, по образцу.",
            ).forEach { Bullet(it) }
        }

        Group("Чего не уходит никогда") {
            // These bullets follow the same list-and-forEach pattern as the group above.
            listOf(
                "Личности и идентификаторов: IMEI, серийного номера, настоящего " +
                    "номера телефона.",
                "Точных координат базовых станций.",
                "Росаккредитации (ФСА) — только масштабная карта соседних вышек, " +
                    "без выбора по лицензии.",
                "Историю звонков, сообщения, ник, имя, почту — телефон их не знает. " +
                    "Координат базы сотовая не отдаёт оператору — только таблица покрытия " +
                    "и условные номера из неё.",
            ).forEach { Bullet(it) }
        }

        Group("Что видно на карте") {
            Note(
                "Карта у каждого своя: вы видите только свои замеры — точками, с датой, " +
                    "оператором и всеми числами. Никто, кроме вас, их не видит, и чужие " +
                    "к вам не попадают.",
            )
            // The retention period is display text only and nothing on this screen enforces it.
            Note("Точные координаты хранятся не дольше 180 дней, потом стираются.")
            TextButton(onClick = onOpenMap) { Text("Какая информация на карте покажется оперу") }
            TextButton(onClick = onOpenPrivacy) { Text("Политика конфиденциальности") }
        }

        Group("Учётная запись") {
            // When signed out, no sign-out button is composed at all. When signed in, the account
            // string is shown next to the label, followed by the sign-out button.
            if (account == null) {
                Note("Вход не выполнен — замеры на карту не отправляются.")
            } else {
                Line("Вход выполнен", account)
                TextButton(onClick = onSignOut) { Text("Выйти из учётной записи") }
            }
        }

        Group("Убрать свои замеры") {
            Note(
                "Кнопка удаляет с сервера все ваши замеры — с любого телефона, " +
                    "с которого вы их отправляли. Учётная запись при этом остаётся.",
            )
            // If forgetState is null the note is skipped entirely, so the caller controls whether
            // any status text appears around the delete action.
            forgetState?.let { Note(it) }
            // heightIn(minTouch) sets only a lower bound on the button height, so a taller label
            // can still make it grow.
            OutlinedButton(
                onClick = onForget,
                modifier = Modifier.fillMaxWidth().heightIn(minTouch),
            ) { Text("Удалить мои замеры") }
        }

        Group("Версия") {
            // The name and code are generated into BuildConfig at build time, so a name of 1.2
            // with code 12 shows as "1.2 (12)".
            Line("Приложение", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // The build and server rows are fixed strings written into this code, not values read
            // from the build or from settings.
            Line("Сборка", "с сайта")
            Line("Сервер", "https://server.example")
            TextButton(onClick = onCheckUpdates) { Text("Проверить обновления") }
        }
    }
}
