/*
 * Runs one measurement pass of the mobile network as a cold flow. It reads radio state, starts a
 * location lookup in parallel and acquires a cellular network, then runs DNS, ping, download and
 * upload on that network one after another. A background coroutine records cached cell readings
 * once a second into a shared list and emits progress for whatever stage the main body has
 * reached. It then waits for enough samples, stops the sampler and builds a Measurement for
 * RulesEngine. The outcome goes out as a single Done event.
 */
package ru.daltator.app.net

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import ru.daltator.app.BuildConfig
import ru.daltator.app.Prefs
import ru.daltator.app.geo.Locator
import ru.daltator.app.report.DeviceFacts
import ru.daltator.app.report.Report
import ru.daltator.app.rules.DownloadFact
import ru.daltator.app.rules.Measurement
import ru.daltator.app.rules.PingFact
import ru.daltator.app.rules.RulesEngine
import ru.daltator.app.rules.Sample
import ru.daltator.app.rules.Tech
import ru.daltator.app.rules.UploadFact

/**
 * Один проход измерений мобильной сети: сота, DNS, ping, закачка, заливка и оценка.
 * Ход теста отдаётся событиями [SessionEvent.Progress], итог — [SessionEvent.Done].
 */
class MobileSession(private val context: Context) {

    /**
     * Each collection starts a fresh pass with its own clock, sample list and network handle.
     */
    fun run(): Flow<SessionEvent> = channelFlow {
        val ctx = context.applicationContext
        val started = SystemClock.elapsedRealtime()
        // The sampler coroutine appends to this list while report() and the wait loop read it, so
        // a copy-on-write list is used.
        val samples = CopyOnWriteArrayList<Sample>()
        // The sampler's report() calls read this too, so progress events carry whichever stage the
        // main body set last.
        var stage = Stage.PREPARING

        // With EXPECTED_MS = 28,000, an elapsed time of 14,000 ms gives 50. An elapsed time of
        // 30,000 ms gives 107, which is clamped to 95. Progress therefore never shows 100, and
        // only Done marks the end.
        fun report() {
            val elapsed = SystemClock.elapsedRealtime() - started
            // Линейно до EXPECTED_MS, дальше — упираемся в потолок.
            val progress = (elapsed * 100 / EXPECTED_MS).toInt().coerceIn(0, 95)
            // trySend does not suspend, so calling it from the sampler loop never blocks. A
            // progress event that does not fit the channel buffer is lost.
            trySend(SessionEvent.Progress(stage, progress, samples.toList()))
        }

        report()

        // SIM/оператор/роуминг.
        val radio = Telephony.read(ctx)
        val wifi = Cellular.wifiConnected(ctx)
        // Спот — только если пользователь согласился делиться геопозицией и локатор готов.
        val spotAsync = async {
            if (!Prefs.shareEnabled || !Locator.ready(ctx)) null
            else Locator.current(ctx)
        }
        // Берём cellular Network для ping/download.
        val netHandle = Cellular.acquire(ctx)
        // Released however the run ends, also when the collector cancels it or a stage throws;
        // a second release is harmless.
        coroutineContext.job.invokeOnCompletion { netHandle.release() }
        val network = netHandle.network
        // A missing network is not fatal: the network stages are skipped, and the measurement
        // records cellularUsed = false.
        if (network == null) {
            Log.w(TAG, "мобильная сеть не поднялась: SIM=${radio.simReady}, данные=${radio.dataEnabled}")
        }

        // Фоновая цепочка сигнала — идёт всё время теста, пишет точки в samples.
        var cellChanges = 0
        // Readings with a null ci neither count as a change nor reset this. For example, ci values
        // 5, null, 5, 7 give cellChanges = 1.
        var lastCi: Long? = null
        val sampler = launch {
            var i = 0
            // The loop runs for i = 0 through MAX_SECONDS. i is each sample's second index and
            // advances even when no cached fact exists, so indices can have gaps.
            while (isActive && i <= MAX_SECONDS) {
                // Берём из кэша CellReader.
                CellReader.cached(ctx)?.let { fact ->
                    if (lastCi != null && fact.ci != null && fact.ci != lastCi) cellChanges++
                    if (fact.ci != null) lastCi = fact.ci
                    samples.add(Sample(i, fact.rsrp, fact.sinr, fact.level, fact.ci))
                }
                report()
                delay(1_000)
                i++
            }
        }

        stage = Stage.CELL
        report()

        val cell = CellReader.snapshot(ctx)
        val serving = cell.serving
        Log.i(TAG, "сота: ${serving?.ci}, соседей ${cell.neighbors.size}, свежо=${cell.fresh}")
        // If this parse fails, host is null and every network stage is skipped.
        val host = runCatching { URL("https://speedtest.example").host }.getOrNull()

        var dns: DnsResult? = null
        var ping: PingFact? = null
        var download: DownloadFact? = null
        var upload: UploadFact? = null

        // Последовательно: DNS, ping, закачка, заливка.
        if (network != null && host != null) {
            stage = Stage.DNS; report()
            dns = Dns.resolve(network, host)

            stage = Stage.PING; report()
            // Without a resolved address ping stays null, but download and upload still run.
            val ip = Dns.firstAddress(network, host)
            if (ip != null) {
                ping = Ping.probe(network, ip, null, PING_PROBES, SERVER_PORTS)
            }

            stage = Stage.DOWNLOAD; report()
            download = Download.run(network, "https://speedtest.example", Prefs.volumeBytes)

            stage = Stage.UPLOAD; report()
            // Заливка — четверть объёма закачки.
            upload = Upload.run(
                network,
                "https://speedtest.example",
                Prefs.volumeBytes / 4,
            )
        }

        // Ждём набора ≥ MIN_SAMPLES точек, но не дольше MAX_SECONDS всего (страховка от
        // зависания).
        while (samples.size < MIN_SAMPLES &&
            SystemClock.elapsedRealtime() - started < MAX_SECONDS * 1_000L
        ) {
            // The loop exits once MIN_SAMPLES points exist or 40 s have passed since start. If the
            // network stages already took longer than that, it does not wait at all. It can also
            // exit with fewer samples when the cell cache stays empty.
            delay(250)
        }
        // Stopping the sampler here keeps the list from growing after it is copied into the
        // measurement.
        sampler.cancel()

        stage = Stage.EVALUATING
        report()

        val spot = spotAsync.await()
        // Frees the cellular network before evaluation instead of waiting for the flow to
        // complete.
        netHandle.release()

        // Тип сети берём с обслуживающей соты, если телефония дала UNKNOWN.
        val tech = if (radio.tech == Tech.UNKNOWN) serving?.tech ?: radio.tech else radio.tech

        val measurement = Measurement(
            operator = radio.operator,
            mcc = radio.mcc,
            mnc = radio.mnc,
            tech = tech,
            displayTech = radio.displayTech,
            roaming = radio.roaming,
            simReady = radio.simReady,
            dataEnabled = radio.dataEnabled,
            cellularUsed = network != null,
            wifiConnected = wifi,
            cell = serving,
            cellChanges = cellChanges,
            // Полоски снапшота, иначе уровень обслуживающей соты.
            bars = cell.bars ?: serving?.level,
            nrRsrp = cell.nrRsrp,
            neighborsKnown = cell.known,
            neighbors = cell.neighbors,
            samples = samples.toList(),
            ping = ping,
            dnsMs = dns?.ms,
            dnsOk = dns?.ok,
            download = download,
            upload = upload,
            sharingEnabled = Prefs.shareEnabled,
            locationGranted = Permissions.locationGranted(ctx),
            locationEnabled = Permissions.locationEnabled(ctx),
            phoneStateGranted = Permissions.phoneStateGranted(ctx),
            durationMs = SystemClock.elapsedRealtime() - started,
        )

        // The verdict comes only from the measurement built above.
        val assessment = RulesEngine.evaluate(measurement)
        Log.i(TAG, "вердикт: ${assessment.verdict} (${assessment.subtitle})")
        // Unlike progress, send suspends until the collector accepts the result.
        send(SessionEvent.Done(Report(deviceFacts(), measurement, assessment, spot)))
    }

    /**
     * The timestamp is taken when the report is built, formatted with the Russian locale in the
     * device's default time zone.
     */
    private fun deviceFacts(): DeviceFacts = DeviceFacts(
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidRelease = Build.VERSION.RELEASE ?: "?",
        androidSdk = Build.VERSION.SDK_INT,
        appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        whenText = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale("ru")).format(Date()),
    )

    private companion object {
        const val TAG = "DaltaTor"
        // Ожидаемая длительность прогона, по ней считается прогресс.
        const val EXPECTED_MS = 28_000L
        // At one sample per second, this is about ten seconds of signal history.
        const val MIN_SAMPLES = 10
        const val PING_PROBES = 15

        // This list is passed to Ping.probe together with the resolved address and PING_PROBES.
        val SERVER_PORTS = listOf(443)
        // Страховка: предел ожидания точек и работы сэмплера.
        const val MAX_SECONDS = 40
    }
}
