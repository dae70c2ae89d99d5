/*
 * Loads a plain properties file and turns it into Robolectric shadow state for the SIM, operator,
 * cells, signal, Wi-Fi and location, then keeps that state alive while the app runs. Call apply
 * before the activity starts, as StartApp does. After that, Driver.pump calls serveNetwork on
 * every pass and locate about once a second. Three pieces of state are shared between these calls:
 * the fix that locate repeats, the cellular flag that gates serveNetwork, and the set of callbacks
 * already answered. startClock runs a daemon thread that moves SystemClock forward. JvmNetwork
 * makes Network lookups and connections use the JVM's own.
 */
package ru.daltator.host

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Properties
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.SignalStrengthBuilder
import org.robolectric.Shadows.shadowOf

/**
 * The phone, played under Robolectric: SIM, operator, cells, signal, network and place from a
 * plain properties file (stubs/phone.properties), a cellular network whose DNS and connections
 * are the JVM's, and a clock that moves with real time.
 */
object Phone {
    /**
     * Read on each access, so it is whatever application Robolectric holds at that moment.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The set compares callbacks by identity, so a callback object counts once whatever its equals
     * does; entries are never removed.
     */
    private val answered = Collections.newSetFromMap(IdentityHashMap<ConnectivityManager.NetworkCallback, Boolean>())
    /**
     * Stays null until apply runs, and until then locate does nothing.
     */
    private var fix: Location? = null
    /** Mobile data on and a ready SIM: only then is there a cellular network to give. */
    private var cellular = true
    /**
     * A non-null value means the ticking thread already exists.
     */
    private var clock: Thread? = null

    /**
     * The file is read through a UTF-8 reader rather than Properties' byte-stream load, which
     * would decode as ISO-8859-1; a missing file throws.
     */
    fun load(path: String = System.getProperty("phone", "stubs/phone.properties")): Properties =
        Properties().apply { File(path).reader(Charsets.UTF_8).use { load(it) } }

    /** Puts the phone into the state [p] describes. */
    fun apply(p: Properties) {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Any value other than "ready", including a missing key, gives an absent SIM.
        tm.setSimState(if (p.getProperty("sim") == "ready") TelephonyManager.SIM_STATE_READY else TelephonyManager.SIM_STATE_ABSENT)
        tm.setNetworkOperatorName(p.getProperty("operator", ""))
        tm.setNetworkOperator(p.getProperty("mccmnc", ""))
        tm.setIsNetworkRoaming(p.getProperty("roaming") == "true")
        tm.setDataEnabled(p.getProperty("data") == "true")
        // Both conditions are needed: data=true with sim=absent leaves serveNetwork with no
        // network to give.
        cellular = p.getProperty("data") == "true" && p.getProperty("sim") == "ready"
        // A missing or unknown value gives NETWORK_TYPE_UNKNOWN.
        val type = when (p.getProperty("network")) {
            "NR" -> TelephonyManager.NETWORK_TYPE_NR
            "LTE" -> TelephonyManager.NETWORK_TYPE_LTE
            "UMTS" -> TelephonyManager.NETWORK_TYPE_UMTS
            "GSM" -> TelephonyManager.NETWORK_TYPE_GSM
            else -> TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        tm.setDataNetworkType(type)
        val override = when (p.getProperty("display")) {
            "LTE_CA" -> TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
            "NR_NSA" -> TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
            "NR_ADVANCED" -> TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
            else -> TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE
        }
        // The display info combines the data type with the override, so "display" only changes
        // what is shown on top of "network".
        tm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(type, override))

        // A blank or missing "serving" gives no registered cell, and the signal-strength list
        // built below is then empty.
        val serving = p.getProperty("serving")?.takeIf { it.isNotBlank() }?.let { cell(it, true) }
        // The neighbour specs are split on ';' and blank pieces are skipped. For example,
        // "LTE,…;NR,…" plus a serving cell yields three cells, with the serving one first.
        val cells = listOfNotNull(serving) + p.getProperty("neighbours", "").split(';')
            .filter { it.isNotBlank() }.map { cell(it, false) }
        tm.setAllCellInfo(cells)
        // The same list goes both to getAllCellInfo and to the cell-info callbacks, so both paths
        // see the same cells.
        tm.setCallbackCellInfos(cells)
        // The signal strength comes from the serving cell alone.
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder()
            .setCellSignalStrengths(listOfNotNull(serving?.cellSignalStrength)).build())

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // wifi=true marks the current active network as Wi-Fi; if there is no active network
        // nothing changes. Any other value leaves the capabilities as they were.
        if (p.getProperty("wifi") == "true") cm.activeNetwork?.let {
            shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance()
                .also { c -> shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        }

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(p.getProperty("location") == "true")
        // The fix is stored even when location is off. lat and lon default to 0 and accuracy to 10
        // m; a non-numeric value throws NumberFormatException.
        fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.getProperty("lat", "0").toDouble()
            longitude = p.getProperty("lon", "0").toDouble()
            accuracy = p.getProperty("accuracy", "10").toFloat()
        }
        // Reports the place at once, so the app does not have to wait for the first pump.
        locate()
    }

    /** `TECH,ci,tac,pci,channel,rsrp,rsrq,sinr[,bandwidthKhz,ta]`, TECH = LTE | NR. */
    private fun cell(spec: String, registered: Boolean): CellInfo {
        val f = spec.split(',').map { it.trim() }
        // A missing or non-integer field becomes Int.MAX_VALUE, the value Android's cell APIs use
        // for "unavailable". For example, an 8-field LTE spec leaves both bandwidth (field 8) and
        // timing advance (field 9) unavailable.
        fun n(i: Int) = f.getOrNull(i)?.toIntOrNull() ?: Int.MAX_VALUE
        // Any technology other than "NR" builds an LTE cell. For NR, field 1 is read as a Long
        // because an NR cell id can exceed the Int range.
        return when (f[0]) {
            "NR" -> CellInfoNrBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(f[1].toLong()).setTac(n(2))
                    .setPci(n(3)).setNrarfcn(n(4)).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(n(5))
                    .setSsRsrq(n(6)).setSsSinr(n(7)).build())
                .build()
            else -> CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(n(1)).setTac(n(2))
                    .setPci(n(3)).setEarfcn(n(4)).setBandwidth(n(8)).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(n(5))
                    .setRsrq(n(6)).setRssnr(n(7)).setTimingAdvance(n(9)).build())
                .build()
        }
    }

    /** The GPS reports the place again, as a real one keeps doing. */
    fun locate() {
        val l = fix ?: return
        val lm = app.getSystemService(LocationManager::class.java)!!
        // With location switched off, nothing is reported.
        if (!lm.isLocationEnabled) return
        // Sends a copy of the fix stamped with the current time and elapsed realtime. Locator
        // computes a fix's age from elapsedRealtimeNanos, so this stamp keeps the reported age
        // near zero.
        shadowOf(lm).simulateLocation(Location(l).apply {
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Answers the app's requests for the cellular network; without one they stay unanswered. */
    fun serveNetwork() {
        if (!cellular) return
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Iterates over a copy, so callbacks registered while one is being answered do not disturb
        // the loop.
        for (cb in shadowOf(cm).networkCallbacks.toList()) {
            // Each callback gets onAvailable once only, always with network id 100.
            if (answered.add(cb)) cb.onAvailable(ShadowNetwork.newInstance(100))
        }
    }

    /** Keeps SystemClock close to real time (Robolectric's stands still otherwise). */
    fun startClock() {
        if (clock != null) return
        // Each pass advances the clock 5 ms and sleeps at least 5 ms, so SystemClock can only fall
        // slightly behind real time, never run ahead. The thread is a daemon, so it does not keep
        // the JVM alive.
        clock = Thread {
            while (true) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
                Thread.sleep(5)
            }
        }.apply { isDaemon = true; start() }
    }
}

/** A Network whose lookups and connections are the JVM's (Robolectric's reach Android-only code). */
@Implements(Network::class)
class JvmNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)

    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
