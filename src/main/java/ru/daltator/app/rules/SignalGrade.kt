/*
 * Signal-quality grades from best to worst, plus UNKNOWN, each with a Russian label.
 */
package ru.daltator.app.rules

enum class SignalGrade(val label: String) {
    EXCELLENT("отличный"),
    GOOD("хороший"),
    FAIR("средний"),
    POOR("слабый"),
    EDGE("на грани"),
    UNKNOWN("неизвестен"),
}
