/*
 * Holds one snapshot of modem, SIM, cell, signal, DNS, speed and permission readings for a rules
 * check, and derives summary RSRP and SINR from the collected samples, falling back to the serving
 * cell.
 */
package ru.daltator.app.rules

data class Measurement(
    // modem / SIM
    val operator: String?,
    val mcc: String?,
    val mnc: String?,
    val tech: Tech,
    val displayTech: String?,
    val roaming: Boolean,
    val simReady: Boolean,
    val dataEnabled: Boolean,
    val cellularUsed: Boolean,
    val wifiConnected: Boolean,

    // cell
    val cell: CellFact?,
    val cellChanges: Int,
    val bars: Int?,
    val nrRsrp: Int?,                // NR (5G) RSRP reading
    val neighborsKnown: Boolean,
    val neighbors: List<NeighborFact>,

    // signal samples
    val samples: List<Sample>,
    val ping: PingFact?,

    // dns
    val dnsMs: Long?,
    val dnsOk: Boolean?,

    // speed
    val download: DownloadFact?,
    val upload: UploadFact?,

    val sharingEnabled: Boolean,

    // permissions
    val locationGranted: Boolean,
    val locationEnabled: Boolean,
    val phoneStateGranted: Boolean,

    val durationMs: Long,
) {
    /** Median of the sampled values, falling back to the serving cell's reading. */
    val rsrp: Int? get() = (samples.mapNotNull { it.rsrp }.medianInt()) ?: cell?.rsrp
    /**
     * Median of the non-null sample SINR values, else the serving cell's SINR; null when neither
     * exists.
     */
    val sinr: Double? get() = (samples.mapNotNull { it.sinr }.medianDouble()) ?: cell?.sinr

    /**
     * For even sizes this takes the upper middle without averaging: sorted [-110, -100, -95, -90]
     * gives index 2, so -95.
     */
    private fun List<Int>.medianInt(): Int? =
        if (isEmpty()) null else sorted()[size / 2]

    /**
     * Same upper-middle rule as the Int version; sorted() works on a new list, so sample order is
     * untouched.
     */
    private fun List<Double>.medianDouble(): Double? =
        if (isEmpty()) null else sorted()[size / 2]
}
