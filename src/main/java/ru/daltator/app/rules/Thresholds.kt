package ru.daltator.app.rules

/**
 * Пороги диагностики. Привязка к классу технологии идёт через
 * [Tech.signalScale] и [Tech.rank], числа — отсюда. Сигнал оцениваем
 * в **собственной шкале** каждой технологии.
 */
object Thresholds {

    // --- Сигнал, дБм на технологию (лучше→хуже) -----------------------------------
    data class SignalScale(val excellent: Int, val good: Int, val fair: Int, val poor: Int, val edge: Int)

    /**
     * Each row descends from excellent to edge in dBm. NR_NSA has no row of its own and UNKNOWN
     * has none either; scaleFor sends both to the LTE row.
     */
    val SIGNAL: Map<Tech, SignalScale> = mapOf(
        Tech.NR to SignalScale(-80, -90, -100, -110, -118),
        Tech.LTE to SignalScale(-80, -90, -100, -110, -118),
        Tech.WCDMA to SignalScale(-75, -85, -95, -105, -112),
        Tech.GSM to SignalScale(-70, -80, -90, -100, -108),
    )
    const val SINR_EXCELLENT = 20.0
    const val SINR_GOOD = 13.0
    const val SINR_FAIR = 5.0
    const val SINR_BAD_BELOW = 3.0
    const val RSRQ_GOOD = -10
    const val RSRQ_FAIR = -15
    const val RSRQ_BAD_BELOW = -18

    // --- Устойчивость и смены сот -------------------------------------------------
    const val UNSTABLE_SWING_DB = 12
    const val CELL_CHANGES_EDGE = 2

    // --- Скорость: ожидаемый потолок (Мбит/с) на технологию ------------------------
    val EXPECTED_MBPS: Map<Tech, Double> = mapOf(
        Tech.NR to 100.0,
        Tech.NR_NSA to 60.0,
        Tech.LTE to 30.0,
        Tech.WCDMA to 5.0,
        Tech.GSM to 0.2,
    )
    /**
     * Both ratios scale the expected ceiling. Example: LTE expects 30 Mbps, so below 10.5 is low
     * and below 3.6 is bad.
     */
    const val SPEED_LOW_RATIO = 0.35 // доля от ожидаемого потолка
    const val SPEED_BAD_RATIO = 0.12 // доля от ожидаемого потолка
    const val SPEED_BAD_ABSOLUTE = 1.0
    const val SPEED_FINE_ABSOLUTE = 10.0 // Мбит/с

    // --- Latency RTT, мс ----------------------------------------------------------
    const val PING_CLEAN = 60.0
    const val PING_OK = 120.0
    const val PING_BAD_ABOVE = 250.0
    const val JITTER_OK = 30.0
    const val JITTER_BAD_ABOVE = 60.0

    // --- Потери пакетов, % --------------------------------------------------------
    const val LOSS_CLEAN_BELOW = 1.0
    const val LOSS_BAD_FROM = 5.0

    // --- DNS резолвинг, мс --------------------------------------------------------
    const val DNS_WARN_ABOVE = 300L
    const val DNS_BAD_ABOVE = 1000L

    // --- Троттлинг: порог скорости и допустимый RTT --------------------------------
    const val THROTTLE_SUSPECT_BELOW = 6.0
    const val THROTTLE_PING_OK = 100.0

    const val MAX_ADVICE = 8

    /** Шкала сигнала для произвольной технологии; без своей шкалы берём шкалу LTE. */
    fun scaleFor(tech: Tech): SignalScale = SIGNAL[tech.signalScale] ?: SIGNAL.getValue(Tech.LTE)

    /**
     * Only UNKNOWN lacks an entry in EXPECTED_MBPS, so it gets this 20 Mbps default.
     */
    fun expectedMbps(tech: Tech): Double = EXPECTED_MBPS[tech] ?: 20.0
}
