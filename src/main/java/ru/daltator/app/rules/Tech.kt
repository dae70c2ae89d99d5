package ru.daltator.app.rules

/** Технология сети в порядке «качественности» (rank растёт от старых к новым). */
enum class Tech(val rank: Int, val label: String) {
    UNKNOWN(0, "неизвестна"),
    GSM(1, "2G (GSM)"),
    WCDMA(2, "3G (UMTS)"),
    LTE(3, "4G (LTE)"),
    NR_NSA(4, "5G NSA (сота LTE)"),
    NR(5, "5G (NR)"),
    ;

    /** Для метрик сигнала NSA оцениваем как соту LTE — используем её шкалу. */
    val signalScale get() = if (this == NR_NSA) LTE else this

    /**
     * True for LTE, NR_NSA and NR, since their ranks are 3 and up.
     */
    val isModern get() = rank >= LTE.rank
}
