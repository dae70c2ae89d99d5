package ru.daltator.app.net

import android.content.Context
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.daltator.app.rules.Tech

/**
 * Read-only опрос мобильной сети: оператор, MCC/MNC, роуминг,
 * технология сети, статус SIM.
 *
 * Для технологии radio-интерфейса:
 *  - до API 31: `TelephonyManager.dataNetworkType`,
 *    без указания NSA (5G над LTE Anchor);
 *  - от API 31: `TelephonyDisplayInfo.overrideNetworkType` даёт
 *    NR даже в NSA. Мы подписываемся через DisplayInfoListener
 *    на короткое время и возвращаем результат.
 */
object Telephony {

    suspend fun read(context: Context): MobileStatus {
        val app = context.applicationContext
        val tm = CellReader.telephony(app)
            ?: return unknown()

        // Каждый вызов геттера TelephonyManager обёрнут в runCatching,
        // чтобы одно исключение не уронило весь опрос.
        val mccMnc = runCatching { tm.networkOperator }.getOrNull().orEmpty()
        // The first three characters are the MCC and the rest are the MNC, e.g. "12345" gives
        // "123" and "45". Strings shorter than 4 characters leave both null.
        val mcc = mccMnc.takeIf { it.length >= 4 }?.substring(0, 3)
        val mnc = mccMnc.takeIf { it.length >= 4 }?.substring(3)
        val simReady = runCatching {
            tm.simState == TelephonyManager.SIM_STATE_READY
        }.getOrDefault(false)
        val roaming = runCatching { tm.isNetworkRoaming }.getOrDefault(false)

        // Если значение получить не удалось, считаем передачу данных включённой.
        val dataEnabled = runCatching { tm.isDataEnabled }.getOrDefault(true)
        val dataType = runCatching { tm.dataNetworkType }
            .getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)

        val info = displayInfo(tm)
        // With display info, its networkType is preferred over dataNetworkType; NR_ADVANCED also
        // yields NR_NSA.
        val tech = if (info != null && isNsa(info)) Tech.NR_NSA
        else fromNetworkType(info?.networkType ?: dataType)
        val op = runCatching { tm.networkOperatorName }.getOrNull()?.takeIf { it.isNotBlank() }
        // label can also return null when the override type is plain and info.networkType maps to
        // UNKNOWN; the label then comes from dataType.
        val label = info?.let { label(it) }
            ?: shortLabel(dataType)

        return MobileStatus(
            operator = op,
            mcc = mcc,
            mnc = mnc,
            simReady = simReady,
            roaming = roaming,
            dataEnabled = dataEnabled,
            tech = tech,
            displayTech = label,
        )
    }

    /**
     * Used when no TelephonyManager is available; unlike read, dataEnabled here is false.
     */
    private fun unknown(): MobileStatus = MobileStatus(
        operator = null, mcc = null, mnc = null,
        simReady = false, roaming = false, dataEnabled = false,
        tech = Tech.UNKNOWN, displayTech = null,
    )

    /**
     * Display-info events from every read call are delivered on this one thread, one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Однократный запрос TelephonyDisplayInfo через
     * `registerTelephonyCallback` с таймаутом 1500 мс.
     * После первого события коллбек немедленно снимается.
     */
    @Suppress("DEPRECATION")
    private suspend fun displayInfo(tm: TelephonyManager): TelephonyDisplayInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // No event within 1500 ms gives null, and read falls back to dataNetworkType for both tech
        // and label.
        return withTimeoutOrNull(1500) {
            suspendCancellableCoroutine<TelephonyDisplayInfo?> { cont ->
                val callback = object : TelephonyCallback(),
                    TelephonyCallback.DisplayInfoListener {
                    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                        // The isActive check keeps a second event from resuming twice; the
                        // listener then unregisters itself.
                        if (cont.isActive) cont.resume(info)
                        runCatching { tm.unregisterTelephonyCallback(this) }
                    }
                }
                // If registration throws, the coroutine resumes with null at once rather than
                // waiting out the timeout.
                runCatching { tm.registerTelephonyCallback(executor, callback) }
                    .onFailure { if (cont.isActive) cont.resume(null) }
                // Runs on timeout or caller cancellation, so the callback is removed even when no
                // event arrived.
                cont.invokeOnCancellation {
                    runCatching { tm.unregisterTelephonyCallback(callback) }
                }
            }
        }
    }

    private fun isNsa(info: TelephonyDisplayInfo): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        @Suppress("DEPRECATION")
        return when (info.overrideNetworkType) {
            // NSA помечается как override-тип OVERRIDE_NETWORK_TYPE_NR_NSA
            // либо OVERRIDE_NETWORK_TYPE_NR_ADVANCED
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA -> true
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> true
            // 5G SA сам по себе уместен как NR (его накрывает base-маппинг)
            else -> false
        }
    }

    fun fromNetworkType(type: Int): Tech = when (type) {
        TelephonyManager.NETWORK_TYPE_NR -> Tech.NR
        // long-term evolution (4G)
        TelephonyManager.NETWORK_TYPE_LTE -> Tech.LTE
        // 3G над WCDMA/TD-SCDMA/HSPA/UMTS/EVDO
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> Tech.WCDMA
        // 2G: GSM/GPRS/EDGE/CDMA/1xRTT
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_GSM -> Tech.GSM
        else -> Tech.UNKNOWN
    }

    private fun label(info: TelephonyDisplayInfo): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        @Suppress("DEPRECATION")
        return when (info.overrideNetworkType) {
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA -> "LTE+ (агрегация)"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO -> "LTE Advanced Pro"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA -> "5G (NSA поверх LTE)"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> "5G+ (NSA поверх LTE)"
            else -> shortLabel(info.networkType)
        }
    }

    /**
     * Returns null for UNKNOWN, so no label is shown for unmapped network types.
     */
    private fun shortLabel(type: Int): String? = when (fromNetworkType(type)) {
        Tech.NR -> "5G"
        Tech.LTE -> "4G (LTE)"
        Tech.WCDMA -> "3G"
        Tech.GSM -> "2G"
        else -> null
    }
}
