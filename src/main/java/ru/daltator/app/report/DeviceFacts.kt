package ru.daltator.app.report

// Устройство и версия для отчёта.
data class DeviceFacts(
    val model: String,
    val androidRelease: String,
    val androidSdk: Int,
    val appVersion: String,
    val whenText: String,
)
