package ru.daltator.app.trip

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Общее (на весь процесс) состояние записи поездки.
 *
 * Поток [StateFlow] всегда хранит последнее значение.
 */
object TripState {
    private val _info = MutableStateFlow(TripInfo())
    /**
     * Read-only view, so only update and reset can change the state.
     */
    val info: StateFlow<TripInfo> = _info

    /** Обновить текущий снимок (прочитал -> изменил -> записал). */
    fun update(block: (TripInfo) -> TripInfo) {
        // Collectors are not notified when block returns a snapshot equal to the current one.
        // Atomic: a concurrent update makes block run again on the newer snapshot, so none is lost.
        _info.update(block)
    }

    /** Сбросить к исходному состоянию. */
    fun reset() {
        _info.value = TripInfo()
    }
}
