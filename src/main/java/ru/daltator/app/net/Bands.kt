package ru.daltator.app.net

/** Справочник каналов: LTE (EARFCN), NR (NR-ARFCN), WCDMA (UARFCN) и GSM (ARFCN)
 *  → понятное имя диапазона. Поиск идёт по порядку таблицы, берётся первое совпадение.
 */
object Bands {

    private data class Range(val from: Int, val to: Int, val name: String)

    // LTE: диапазоны EARFCN → имя вида «B20 (800 МГц)».
    private val LTE = listOf(
        Range(    0,   599, "B1 (2100 МГц)"),
        Range( 1200,  1949, "B3 (1800 МГц)"),
        Range( 2750,  3449, "B7 (2600 МГц)"),
        Range( 3450,  3799, "B8 (900 МГц)"),
        Range( 6150,  6449, "B20 (800 МГц)"),
        Range( 9870,  9919, "B31 (450 МГц)"),
        Range(37750, 38249, "B38 (2600 МГц, TDD)"),
        Range(38650, 39649, "B40 (2300 МГц, TDD)"),
        Range(39650, 41589, "B41 (2500 МГц, TDD)"),
    )

    // NR: диапазоны NR-ARFCN → имя вида «n78 (3500 МГц)».
    private val NR = listOf(
        Range(151600, 160600, "n28 (700 МГц)"),
        Range(361000, 376000, "n3 (1800 МГц)"),
        Range(499200, 537999, "n41 (2500 МГц)"),
        Range(620000, 653333, "n78 (3500 МГц)"),
        Range(693334, 733333, "n79 (4700 МГц)"),
    )

    // WCDMA: диапазоны UARFCN → имя диапазона.
    private val UMTS = listOf(
        Range(10562, 10838, "B1 (2100 МГц)"),
        Range( 2937,  3088, "B8 (900 МГц)"),
    )

    private fun lookup(table: List<Range>, arfcn: Int?): String? {
        /**
         * Null, zero and negative channels return null before any table is searched.
         */
        if (arfcn == null || arfcn <= 0) return null
        /**
         * Ranges are inclusive at both ends and the first match wins. For example, EARFCN 6300
         * falls in 6150..6449 and gives "B20 (800 МГц)".
         */
        return table.firstOrNull { arfcn in it.from..it.to }?.name
    }

    /** LTE EARFCN → «B20 (800 МГц)» или null (вне справочника). */
    fun lte(earfcn: Int?): String? = lookup(LTE, earfcn)

    /** NR NRARFCN → «n41 (2500 МГц)» или null. */
    fun nr(nrarfcn: Int?): String? = lookup(NR, nrarfcn)

    /** WCDMA UARFCN → «B1 (2100 МГц)» или null. */
    fun wcdma(uarfcn: Int?): String? = lookup(UMTS, uarfcn)

    /** GSM ARFCN → диапазон: 1..124 и от 975 — GSM 900, 512..885 — GSM 1800,
     *  остальное — null. */
    fun gsm(arfcn: Int?): String? = when {
        arfcn == null || arfcn <= 0 -> null
        // Channels from 975 up count as GSM 900 with no upper bound. 125..511 and 886..974 fall
        // through to null, so 700 gives "GSM 1800" and 900 gives null.
        arfcn in 1..124 || arfcn >= 975 -> "GSM 900"
        arfcn in 512..885 -> "GSM 1800"
        else -> null
    }
}
