package ru.daltator.app.rules

/**
 * Уверенность в выводе проверки.
 */
enum class Confidence(val label: String) {
    /**
     * Declaration order fixes ordinal and compareTo, with HIGH lowest.
     */
    HIGH("проверка полная"),
    MEDIUM("часть проб не прошла"),
    LOW("данных мало"),
}
