/*
 * Describes one neighbouring cell; every identifier and signal reading may be absent.
 */
package ru.daltator.app.rules

data class NeighborFact(
    val tech: Tech,
    val pci: Int?,
    val arfcn: Int?,
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Double?,
)
