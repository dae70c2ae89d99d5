package ru.daltator.app.net

import android.content.Context
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellIdentityNr
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import java.util.concurrent.Executors

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import ru.daltator.app.rules.CellFact
import ru.daltator.app.rules.NeighborFact
import ru.daltator.app.rules.Tech

/**
 * Читает данные соты:
 *  1) уровень и RSRP/SINR обслуживающей соты — из [TelephonyManager.getSignalStrength];
 *  2) идентификаторы сот (PCI, ARFCN, бэнд и т.п.) — из свежего [TelephonyManager.requestCellInfoUpdate]
 *     (таймаут 3 с), при неудаче — из [TelephonyManager.getAllCellInfo]; обслуживающая сота помечена
 *     [android.telephony.CellInfo.isRegistered], недостающие RSRP/уровень для неё берутся из п.1.
 */
object CellReader {
    private val executor = Executors.newSingleThreadExecutor()
    private const val TAG = "DaltaTorCell"

    data class ServingSignal(
        val level: Int?,
        val tech: Tech,
        val rsrp: Int?,
        val sinr: Double?,
        val nrRsrp: Int?,
    ) {
        /** RSRP, который мы реально измерили для этого класса связи. */
        fun rsrpFor(wanted: Tech): Int? = when {
            // SS-RSRP wins for NR even when the class is NR_NSA. Example: tech NR_NSA, rsrp -95,
            // nrRsrp -100. Asking for NR gives -100, asking for LTE gives -95, and asking for GSM
            // gives null.
            wanted == Tech.NR && nrRsrp != null -> nrRsrp
            tech == wanted -> rsrp
            tech == Tech.NR_NSA && wanted == Tech.LTE -> rsrp   // NSA: rsrp здесь — уровень LTE-якоря
            else -> null
        }
    }

    /** Менеджер под подписку мобильных данных по умолчанию (двухсимочные телефоны). */
    fun telephony(context: Context): TelephonyManager? {
        val tm = context.applicationContext.getSystemService(TelephonyManager::class.java) ?: return null
        // A failed lookup falls back to INVALID_SUBSCRIPTION_ID and so uses the unscoped manager.
        val subId = runCatching { SubscriptionManager.getDefaultDataSubscriptionId() }
            .getOrDefault(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        return if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            runCatching { tm.createForSubscriptionId(subId) }.getOrNull() ?: tm
        } else tm
    }

    suspend fun snapshot(context: Context): CellSnapshot {
        // Without location permission, an empty snapshot is returned instead of querying the
        // modem.
        if (!Permissions.locationGranted(context)) return CellSnapshot(null, emptyList(), false, false, null, null)
        val tm = telephony(context) ?: return CellSnapshot(null, emptyList(), false, false, null, null)

        val fresh = requestFresh(tm)
        val all = fresh ?: runCatching { tm.allCellInfo }.getOrNull() ?: emptyList()
        val signal = servingSignal(tm)
        val serving = pickServing(all, signal)

        // Cells without RSRP sort last through MIN_VALUE, and at most 8 are kept. Example: -110,
        // null, -90 becomes -90, -110, null.
        val neighbors = all.filter { !it.isRegistered }
            .mapNotNull { ci -> toNeighbor(ci) }
            .sortedByDescending { it.rsrp ?: Int.MIN_VALUE }
            .take(8)
        return CellSnapshot(
            serving = serving, neighbors = neighbors,
            known = all.isNotEmpty(),
            fresh = fresh != null,
            bars = signal?.level, nrRsrp = signal?.nrRsrp,
        )
    }

    /**
     * Обслуживающая сота для скоринга. Берём зарегистрированную соту из списка с наибольшим RSRP;
     * если у неё нет RSRP, подставляем его из [servingSignal] для её техники, уровень берём из
     * [servingSignal], а при его отсутствии — из самой соты. Если зарегистрированной соты нет, но
     * RSRP в [servingSignal] есть, строим минимальный факт из него.
     */
    private fun pickServing(all: List<CellInfo>, signal: ServingSignal?): CellFact? {
        // Several cells can be registered at the same time, such as an NSA LTE anchor plus NR. The
        // one with the highest RSRP is chosen, and a cell with null RSRP loses to any measured
        // one.
        val registered = all.filter { it.isRegistered }.mapNotNull { toFact(it) }
            .maxByOrNull { it.rsrp ?: Int.MIN_VALUE }
        if (registered != null) {
            // The cell's own RSRP is kept when it has one. rsrpFor gives null on a tech mismatch,
            // so an LTE value is never copied onto a GSM cell.
            val rsrp = registered.rsrp ?: signal?.rsrpFor(registered.tech)
            // The SignalStrength level takes priority over the cell's own level.
            val level = signal?.level ?: registered.level
            return registered.copy(rsrp = rsrp, level = level)
        }
        // Fallback with no identifiers: only tech, RSRP, SINR and level come from SignalStrength.
        if (signal?.rsrp != null) return CellFact(tech = signal.tech, ci = null, tac = null, pci = null,
            arfcn = null, band = null, bandwidthKhz = null, rsrp = signal.rsrp, rsrq = null,
            sinr = signal.sinr, rssi = null, level = signal.level, timingAdvance = null)
        return null
    }

    /** Техника и сигнал обслуживающей соты из [SignalStrength]. Отдельно сохраняем NR SS-RSRP. */
    fun servingSignal(tm: TelephonyManager): ServingSignal? {
        val ss = runCatching { tm.signalStrength }.getOrNull() ?: return null
        val list = runCatching { ss.cellSignalStrengths }.getOrNull() ?: emptyList()
        val nr = list.filterIsInstance<CellSignalStrengthNr>().firstOrNull()
        val lte = list.filterIsInstance<CellSignalStrengthLte>().firstOrNull()
        val wcdma = list.filterIsInstance<CellSignalStrengthWcdma>().firstOrNull()
        val gsm = list.filterIsInstance<CellSignalStrengthGsm>().firstOrNull()
        // NR вместе с LTE считаем 5G NSA (RSRP/SINR берём из LTE), один NR — 5G SA.
        // NR SS-RSRP сохраняем отдельно в любом случае.
        val tech = when {
            nr != null && lte == null -> Tech.NR
            nr != null -> Tech.NR_NSA
            lte != null -> Tech.LTE
            wcdma != null -> Tech.WCDMA
            gsm != null -> Tech.GSM
            else -> Tech.UNKNOWN
        }
        val rsrp = when (tech) {
            Tech.NR -> nr?.ssRsrp?.valid()
            Tech.NR_NSA, Tech.LTE -> lte?.rsrp?.valid()
            Tech.WCDMA -> wcdma?.dbm?.valid()
            Tech.GSM -> gsm?.dbm?.valid()
            else -> null
        }
        val sinr = when (tech) {
            Tech.NR -> nr?.ssSinr?.valid()?.toDouble()
            Tech.NR_NSA, Tech.LTE -> lte?.rssnr?.valid()?.toDouble()
            else -> null
        }
        // Values outside 0..4 are dropped rather than passed on as a level.
        val level = runCatching { ss.level }.getOrNull()?.takeIf { it in 0..4 }
        val nrRsrp = nr?.ssRsrp?.valid()
        return ServingSignal(level, tech, rsrp, sinr, nrRsrp)
    }

    /** Быстрая выборка без запроса свежих данных модема (allCellInfo + SignalStrength). */
    fun cached(context: Context): CellFact? {
        if (!Permissions.locationGranted(context)) return null
        val tm = telephony(context) ?: return null
        val all = runCatching { tm.allCellInfo }.getOrNull() ?: emptyList()
        return pickServing(all, servingSignal(tm))
    }

    /** Запрос свежих данных модема (3 с таймаут, ошибка/пустой ответ → null). */
    private suspend fun requestFresh(tm: TelephonyManager): List<CellInfo>? {
        val result = withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine { cont ->
                val cb = object : TelephonyManager.CellInfoCallback() {
                    override fun onCellInfo(cells: MutableList<CellInfo>) {
                        // A late callback can arrive after the 3 s timeout has cancelled the wait.
                        // Resuming a finished continuation throws, so every resume checks isActive
                        // first.
                        if (cont.isActive) cont.resume(cells.toList())
                    }
                    // Любой код ошибки = «не отдал данные».
                    override fun onError(errorCode: Int, detail: Throwable?) {
                        Log.w(TAG, "модем не отдал соты: $errorCode ($detail)")
                        if (cont.isActive) cont.resume(emptyList())
                    }
                }
                // If the request itself throws, resume at once with an empty list so the caller
                // does not sit through the whole timeout.
                runCatching { tm.requestCellInfoUpdate(executor, cb) }
                    .onFailure { if (cont.isActive) cont.resume(emptyList()) }
            }
        }
        // Timeout, an error and an empty answer all become null. The snapshot then falls back to
        // allCellInfo, and fresh is false.
        return result?.takeIf { it.isNotEmpty() }
    }

    private fun toFact(ci: CellInfo): CellFact? = when (ci) {
        is CellInfoNr -> {
            val id = ci.cellIdentity as? CellIdentityNr ?: return null
            val ss = ci.cellSignalStrength as? CellSignalStrengthNr ?: return null
            // The NR cell id is a Long, and its "unavailable" marker is Long.MAX_VALUE, so the Int
            // check does not apply here.
            CellFact(Tech.NR, ci = id.nci.takeIf { it != Long.MAX_VALUE }, tac = id.tac.valid(),
                pci = id.pci.valid(), arfcn = id.nrarfcn.valid(),
                band = Bands.nr(id.nrarfcn.valid()), bandwidthKhz = null,
                rsrp = ss.ssRsrp.valid(), rsrq = ss.ssRsrq.valid(), sinr = ss.ssSinr.valid()?.toDouble(),
                rssi = null, level = ss.level, timingAdvance = null)
        }
        is CellInfoLte -> {
            val id = ci.cellIdentity; val ss = ci.cellSignalStrength
            CellFact(Tech.LTE, ci = id.ci.valid()?.toLong(), tac = id.tac.valid(),
                pci = id.pci.valid(), arfcn = id.earfcn.valid(),
                band = Bands.lte(id.earfcn.valid()), bandwidthKhz = id.bandwidth.valid(),
                rsrp = ss.rsrp.valid(), rsrq = ss.rsrq.valid(), sinr = ss.rssnr.valid()?.toDouble(),
                rssi = ss.rssi.valid(), level = ss.level, timingAdvance = ss.timingAdvance.valid())
        }
        is CellInfoWcdma -> {
            val id = ci.cellIdentity; val ss = ci.cellSignalStrength
            // WCDMA fields go into the shared slots: LAC into tac, PSC into pci, and dBm into both
            // rsrp and rssi, so neighbours of any tech sort on one field.
            CellFact(Tech.WCDMA, ci = id.cid.valid()?.toLong(), tac = id.lac.valid(),
                pci = id.psc.valid(), arfcn = id.uarfcn.valid(),
                band = Bands.wcdma(id.uarfcn.valid()), bandwidthKhz = null,
                rsrp = ss.dbm.valid(), rsrq = null, sinr = null,
                rssi = ss.dbm.valid(), level = ss.level, timingAdvance = null)
        }
        is CellInfoGsm -> {
            val id = ci.cellIdentity; val ss = ci.cellSignalStrength
            CellFact(Tech.GSM, ci = id.cid.valid()?.toLong(), tac = id.lac.valid(),
                pci = null, arfcn = id.arfcn.valid(), band = Bands.gsm(id.arfcn.valid()), bandwidthKhz = null,
                rsrp = ss.dbm.valid(), rsrq = null, sinr = null,
                rssi = ss.dbm.valid(), level = ss.level, timingAdvance = null)
        }
        else -> null
    }

    /** Сосед: лёгкая проекция факта. */
    private fun toNeighbor(ci: CellInfo): NeighborFact? = toFact(ci)?.let {
        NeighborFact(tech = it.tech, pci = it.pci, arfcn = it.arfcn, rsrp = it.rsrp, rsrq = it.rsrq, sinr = it.sinr)
    }

    /**
     * Android reports a missing field as Int.MAX_VALUE, and Int.MIN_VALUE is treated the same way.
     * Both become null, so a sentinel never takes part in sorting, comparison or band lookup.
     */
    private fun Int.valid(): Int? = if (this == Int.MAX_VALUE || this == Int.MIN_VALUE) null else this
}
