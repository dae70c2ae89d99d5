package ru.daltator.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Навигация = стек экранов (Compose без NavController). Так кнопка «назад» возвращает на тот
// экран, с которого пришли.
class NavStack(initial: Screen) {
    val entries: SnapshotStateList<Screen> = mutableStateListOf(initial)
    /**
     * No public method leaves entries empty, so last() here does not throw.
     */
    val current: Screen get() = entries.last()

    // push: обычный шаг в конец истории.
    fun push(screen: Screen) {
        entries.add(screen)
    }

    // reset: вся история заменяется одним экраном.
    fun reset(screen: Screen) {
        entries.clear()
        entries.add(screen)
    }

    // Корень не снимается: на нём pop возвращает false.
    fun pop(): Boolean =
        if (entries.size > 1) { entries.removeAt(entries.lastIndex); true } else false
}
