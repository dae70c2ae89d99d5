/*
 * Possible connection diagnoses, each with a Russian title; declaration order sets each constant's
 * ordinal for ordinal-based comparisons or sorting.
 */
package ru.daltator.app.rules

enum class Verdict(val title: String) {
    OK("Связь в порядке"),
    WEAK_SIGNAL("Слабый сигнал"),
    CONGESTED("Сота перегружена"),
    THROTTLED("Похоже на ограничение тарифа"),
    OLD_NETWORK("Телефон на старой сети"),
    CELL_EDGE("На границе сот"),
    NO_DATA("Мобильный интернет не работает"),
    INSUFFICIENT("Недостаточно данных"),
}
