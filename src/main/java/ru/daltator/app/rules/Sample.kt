package ru.daltator.app.rules

/** Одна выборка сигнала во время теста (с прошедшей секундой). */
data class Sample(
    val tSec: Int,
    val rsrp: Int?,
    val sinr: Double?,
    val level: Int?,
    val ci: Long?,
)
