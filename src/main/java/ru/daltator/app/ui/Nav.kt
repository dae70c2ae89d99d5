package ru.daltator.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Подключение стека экранов: его надо ЗАПОМНИТЬ между рекомпозициями (иначе экран будет
// возвращаться к initial на любом обновлении), а системную кнопку «назад» сделать «pop, а не
// выход». enabled гейтим по depth, чтобы на корне она обычным образом закрывала приложение.
@Composable
fun rememberNavStack(initial: Screen): NavStack {
    val stack = remember { NavStack(initial) }
    val depth = stack.entries.size
    // Reading entries.size subscribes to the snapshot list, so enabled follows every push, pop and
    // reset.
    BackHandler(enabled = depth > 1) { stack.pop() }
    return stack
}
