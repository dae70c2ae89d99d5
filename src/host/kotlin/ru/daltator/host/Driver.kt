package ru.daltator.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import ru.daltator.app.MainActivity
import ru.daltator.app.trip.TripService

/**
 * Runs MainActivity as the phone would and works its screen the way a person does: reads the
 * texts, taps, types, goes back, answers permission requests, lets time pass. What the app hands
 * to the rest of the phone (intents to other apps, notifications, toasts) goes to [out]; a service
 * the app starts is created and run, as Android would.
 */
class Driver(val out: (String) -> Unit = ::println) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /** Everything the app handed on so far, in the form [out] got it. */
    val handedOn = mutableListOf<String>()
    var trip: ServiceController<TripService>? = null
    private var toasts = 0
    private val posted = mutableMapOf<Int, String>()

    fun launch(): Driver {
        Phone.startClock()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        toasts = ShadowToast.shownToastCount()
        pump(300)
        return this
    }

    /** The launcher opens the app again: a new activity in the same process. */
    fun relaunch() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(300)
    }

    private fun root(): SemanticsNode {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Compose lays out at draw time, which never comes here: lay the screen out first, so that
        // parts that appeared since have their positions, and run what that layout posted.
        val root = find(activity.window.decorView)!!
        root.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
        return root.semanticsOwner.rootSemanticsNode
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            all += n
            n.children.sortedWith(compareBy({ it.positionInRoot.y }, { it.positionInRoot.x })).forEach(::walk)
        }
        walk(root())
        return all
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    private val SemanticsNode.enabled get() = !config.contains(SemanticsProperties.Disabled)

    /** The texts on the screen, top to bottom; a button as [text], a switch as [on]/[off]. */
    fun screen(): List<String> = nodes().mapNotNull { n ->
        val c = n.config
        val text = c.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
        val range = c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
        when {
            range != null -> if (range.range.endInclusive > range.range.start) "[${(range.current * 100).toInt()} %]" else "[…]"
            edit != null -> "$text: «$edit»"
            toggle != null && text.isEmpty() -> if (toggle == ToggleableState.On) "[on]" else "[off]"
            c.contains(SemanticsActions.OnClick) && text.isNotEmpty() ->
                "[$text]" + (if (c.getOrNull(SemanticsProperties.Selected) == true) " ✓" else "") +
                    (if (n.enabled) "" else " (недоступна)")
            text.isNotEmpty() -> text
            else -> null
        }
    }

    /** Looks for [find] on the screen, as a person would, for up to five seconds. */
    private fun <T : Any> look(what: String, find: (List<SemanticsNode>) -> T?): T {
        var found: T? = null
        waitUntil(5_000) { found = find(nodes()); found != null }
        return found ?: error("no $what on the screen")
    }

    /** Taps the control that shows [text], or the switch beside that text. */
    fun tap(text: String) {
        val node = look("«$text» to tap") { all ->
            (all.firstOrNull { it.text() == text && it.clickable() }
                ?: all.firstOrNull { it.text().contains(text) && it.clickable() }
                ?: all.firstOrNull { it.text().contains(text) }?.parent?.children?.firstOrNull { it.clickable() })
                ?.takeIf { it.enabled }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump(300)
    }

    private fun SemanticsNode.clickable() = config.contains(SemanticsActions.OnClick)

    /** Types [text] into the field labelled [label]. */
    fun type(label: String, text: String) {
        val field = look("field «$label»") { all ->
            all.firstOrNull { it.config.contains(SemanticsActions.SetText) && it.text().contains(label) && it.enabled }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump(300)
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        pump(300)
    }

    /** Answers the open permission request with "allow"; false — nothing was asked. */
    fun allow(): Boolean {
        val sa = shadowOf(activity)
        val asked = sa.nextStartedActivityForResult ?: return false
        val perms = sa.lastRequestedPermission.requestedPermissions
        shadowOf(activity.application).grantPermissions(*perms)
        sa.receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { PackageManager.PERMISSION_GRANTED }))
        controller.resume()
        pump(300)
        return true
    }

    /** Lets [ms] of time pass with the phone working. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var located = 0L
        do {
            Phone.serveNetwork()
            if (System.currentTimeMillis() - located > 1000) { Phone.locate(); located = System.currentTimeMillis() }
            shadowOf(Looper.getMainLooper()).idle()
            handOn()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Lets time pass until [done] holds; false — [ms] passed first. */
    fun waitUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            pump(100)
        }
        return true
    }

    private fun say(s: String) { handedOn += s; out(s) }

    /** What the app handed to the rest of the phone since the last look. */
    private fun handOn() {
        val app = shadowOf(activity.application)
        while (true) {
            val i = app.nextStartedActivity ?: break
            say(describe(i))
        }
        while (true) {
            val i = app.nextStartedService ?: break
            if (i.component?.className != TripService::class.java.name) continue
            val t = trip
            if (t == null) trip = Robolectric.buildService(TripService::class.java, i).create().also { it.startCommand(0, 1) }
            else t.withIntent(i).startCommand(0, 2)
        }
        while (true) {
            val i = app.nextStoppedService ?: break
            if (i.component?.className == TripService::class.java.name) stopTrip()
        }
        trip?.let { if (shadowOf(it.get()).isStoppedBySelf) stopTrip() }
        while (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            say("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val nm = activity.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) {
            val id = n.channelId.hashCode()
            val text = "notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            if (posted.put(id, text) != text) say(text)
        }
    }

    private fun stopTrip() {
        trip?.destroy()
        trip = null
        posted.clear()
    }

    private fun describe(i: Intent): String = when {
        i.action == Intent.ACTION_CHOOSER -> {
            @Suppress("DEPRECATION")
            val inner = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            "share: «${i.getCharSequenceExtra(Intent.EXTRA_TITLE)}»\n" + inner?.getStringExtra(Intent.EXTRA_TEXT)
        }
        i.type == "application/vnd.android.package-archive" -> "install: ${i.data}"
        i.action == "android.content.pm.action.REQUEST_PERMISSIONS" ->
            "asks: " + i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty().joinToString()
        i.action == Intent.ACTION_VIEW -> "open: ${i.data}"
        else -> "intent: ${i.action} ${i.data ?: ""}".trim()
    }
}
