package ru.daltator.app.rules

/** Результат замера задержки: отправлено/получено, RTT, джиттер и потери. */
data class PingFact(
    val method: String,
    val sent: Int,
    val received: Int,
    val minMs: Double,
    val avgMs: Double,
    val maxMs: Double,
    val jitterMs: Double,
    val lossPct: Double,
    val rtts: List<Double>,
) {
    /**
     * True once any reply arrived; zero received means no reply came back at all.
     */
    val answered get() = received > 0
}
