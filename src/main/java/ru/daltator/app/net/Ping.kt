package ru.daltator.app.net

import android.net.Network
import android.util.Log
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.daltator.app.rules.PingFact

/**
 * ICMP-пинг через системный бинарь `/system/bin/ping` с TCP-фолбэком.
 *
 * Фолбэк-цепочка внутри [probe]:
 *   1. `ping -c N` с дефолтной маршрутизацией;
 *   2. `ping -c N -I <iface>` — форсируем на интерфейс;
 *   3. TCP-RTT к той же цели через `Network.bindSocket` (см. [tcp]).
 */
object Ping {

    private const val TAG = "DaltaTorNet"

    private const val BINARY = "/system/bin/ping"

    /** Пауза между TCP-коннектами. */
    private const val TCP_GAP_MS = 150L

    /** Таймаут одного TCP-коннекта. */
    private const val CONNECT_TIMEOUT_MS = 1000

    /**
     * Возвращает первый ответивший замер: ICMP, ICMP через интерфейс, затем TCP.
     * Если не ответил никто — результат первого ICMP-замера, а без него — TCP.
     */
    suspend fun probe(
        network: Network?,
        host: String,
        ifaceName: String?,
        count: Int,
        tcpPorts: List<Int>,
    ): PingFact {
        val first = binary(host, count, iface = null)
        if (first != null && first.answered) return first

        val viaIface = ifaceName?.let { binary(host, count, iface = it) }
        if (viaIface != null && viaIface.answered) return viaIface

        val tcp = tcp(network, host, tcpPorts, count)
        if (tcp.answered) return tcp
        // When nothing answered, a measured ICMP run, even with full loss, beats the TCP result.
        return first ?: tcp
    }

    /**
     * `/system/bin/ping -c N [-I iface] host`, сначала с интервалом 0.2 с, затем
     * без него. `null`, если процесс не запустился или ни один вариант ничего
     * не измерил.
     */
    private suspend fun binary(host: String, count: Int, iface: String?): PingFact? {
        // The second plan drops "-i 0.2" and caps the count at 5, so count = 20 gives "-c 5".
        val plans = listOf(count to listOf("-c", count.toString(), "-i", "0.2", "-W", "1"),
            minOf(count, 5) to listOf("-c", minOf(count, 5).toString(), "-W", "1"))
        for ((cnt, args) in plans) {
            val cmd = buildList {
                add(BINARY); addAll(args)
                if (iface != null) { add("-I"); add(iface) }
                add(host)
            }
            // A process that cannot start ends this call with null and skips the second plan.
            val out = execute(cmd, timeoutMs = 20_000) ?: return null
            val parsed = PingParser.parse(out)
            // A reported transmitted count counts as a result even with zero replies, so a run
            // that lost every packet is still returned.
            if (parsed.rtts.isNotEmpty() || parsed.transmitted != null) {
                return fact("icmp", parsed.transmitted ?: cnt, parsed.rtts,
                    parsed.received ?: parsed.rtts.size)
            }
            Log.i(TAG, "ping ничего не измерил: ${out.take(200)}")
        }
        return null
    }

    /**
     * Запускает команду и читает её вывод; по таймауту процесс убивается.
     * `null`, если процесс не удалось запустить.
     */
    private suspend fun execute(cmd: List<String>, timeoutMs: Long): String? =
        coroutineScope {
            // stderr is merged into stdout, so error text also reaches the parser and the log.
            val proc = runCatching { ProcessBuilder(cmd).redirectErrorStream(true).start() }
                .onFailure { Log.w(TAG, "не удалось запустить ${cmd.firstOrNull()}: $it") }
                .getOrElse { return@coroutineScope null }

            val timer = launch {
                delay(timeoutMs)
                runCatching { proc.destroy() }
            }

            // readText() blocks until the process closes its output, so the timer's destroy() is
            // what ends a hung ping; after the timeout the text read so far, or "", is returned.
            val out = runCatching {
                withContext(Dispatchers.IO) {
                    proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
                }
            }.getOrDefault("")
            // The timer is cancelled only after reading ends, so a process that finishes in time
            // is never destroyed.
            timer.cancel()
            runCatching { proc.waitFor() }
            out
        }

    /**
     * TCP-пинг (ICMP-эквивалент): берётся первый порт, на который удался
     * коннект, затем N коннектов к нему, по RTT на каждый. Все измерения идут
     * через Dispatchers.IO — сеть в главном потоке падает с NetworkOnMainThread.
     */
    private suspend fun tcp(
        network: Network?,
        host: String,
        ports: List<Int>,
        count: Int,
    ): PingFact = withContext(Dispatchers.IO) {
        for (port in ports) {
            // первый удачный коннект только выбирает порт и в замеры не входит
            connectMs(network, host, port) ?: continue
            val rtts = buildList {
                for (i in 0 until count) {
                    connectMs(network, host, port)?.let { add(it) }
                    // The pause follows every attempt, including the last, so a run takes at least
                    // count × 150 ms.
                    delay(TCP_GAP_MS)
                }
            }
            // Failed connects count as losses: count = 10 with 7 connects gives received = 7.
            return@withContext fact("tcp", sent = count,
                rtts = rtts, received = rtts.size)
        }
        // No port accepted the probe connect, so every packet counts as lost.
        fact("tcp", sent = count, rtts = emptyList(), received = 0)
    }

    /** Один TCP-коннект. Таймаут/отказ → `null` (потеря). */
    private fun connectMs(network: Network?, host: String, port: Int): Double? {
        val sock = Socket()
        val start = System.nanoTime()
        return try {
            // привязка к заданной сети до connect()
            network?.bindSocket(sock)
            sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            elapsedMs(start)
        } catch (e: ConnectException) {
            // порт закрыт, но время ответа — всё равно RTT
            elapsedMs(start)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { sock.close() }
        }
    }

    /**
     * Nanoseconds to milliseconds, for example 2,500,000 ns → 2.5 ms.
     */
    private fun elapsedMs(startNanos: Long): Double = (System.nanoTime() - startNanos) / 1e6

    /**
     * Упаковывает сырые данные в [PingFact]: статистика берётся из [Stats.series],
     * без единого ответа метод помечается как `none`.
     */
    private fun fact(
        method: String,
        sent: Int,
        rtts: List<Double>,
        received: Int,
    ): PingFact {
        val series = Stats.series(rtts)
        // received == 0 marks the method as "none" whatever was tried, and the stats become 0.0.
        return PingFact(
            if (received == 0) "none" else method,
            sent,
            received,
            series?.min ?: 0.0,
            series?.avg ?: 0.0,
            series?.max ?: 0.0,
            series?.jitter ?: 0.0,
            Stats.lossPct(sent, received),
            rtts,
        )
    }
}
