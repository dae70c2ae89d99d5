/*
 * Hosts the single activity and the Compose root that switches between onboarding, home,
 * measuring, result, details, trip, login and about screens. The activity owns the permission
 * launcher, the self-update state and a resume counter, and passes them down as plain values and
 * callbacks. The root recomputes permission and location flags whenever that counter changes.
 * Measurement progress, the last report, upload text and the account are held at the root, so they
 * outlive any one screen. The measuring screen feeds them through a session collector, and
 * sendToMap checks the sharing flag and token before it launches an upload on the root's coroutine
 * scope.
 */
package ru.daltator.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.daltator.app.net.CellReader
import ru.daltator.app.net.MobileSession
import ru.daltator.app.net.MobileStatus
import ru.daltator.app.net.Permissions
import ru.daltator.app.net.SessionEvent
import ru.daltator.app.net.Stage
import ru.daltator.app.net.Telephony
import ru.daltator.app.report.Report
import ru.daltator.app.report.ReportShare
import ru.daltator.app.report.ResultStore
import ru.daltator.app.rules.CellFact
import ru.daltator.app.safety.Consent
import ru.daltator.app.share.ApiResult
import ru.daltator.app.share.Auth
import ru.daltator.app.share.DeviceKeys
import ru.daltator.app.share.Uploader
import ru.daltator.app.trip.TripService
import ru.daltator.app.trip.TripState
import ru.daltator.app.ui.AboutScreen
import ru.daltator.app.ui.DetailsScreen
import ru.daltator.app.ui.HomeScreen
import ru.daltator.app.ui.LoginScreen
import ru.daltator.app.ui.MeasuringScreen
import ru.daltator.app.ui.OnboardingScreen
import ru.daltator.app.ui.ResultScreen
import ru.daltator.app.ui.Screen
import ru.daltator.app.ui.TripScreen
import ru.daltator.app.ui.rememberNavStack
import ru.daltator.app.update.CheckOutcome
import ru.daltator.app.update.UpdateProgress
import ru.daltator.app.update.UpdateStage
import ru.daltator.app.update.Updater

/**
 * Единственная активность: тема, корень приложения, запросы разрешений, системные настройки,
 * ссылки и самообновление.
 */
class MainActivity : ComponentActivity() {
    // растёт при каждом возврате в приложение и после ответа на запрос разрешений
    private var resumeTick by mutableIntStateOf(0)
    /**
     * Written only when a check reports UPDATE_FOUND, so an up-to-date or failed check leaves an
     * earlier result in place; it is passed to the home screen as is.
     */
    private var update by mutableStateOf<Updater.Latest?>(null)
    /**
     * Its stage drives installUpdate: DOWNLOADING ignores further taps, and READY together with a
     * stored file hands that file to the installer.
     */
    private var updateProgress by mutableStateOf(UpdateProgress())
    /**
     * A plain field, not Compose state; it is filled in when the download coroutine returns and is
     * only used together with the READY stage.
     */
    private var updateFile: File? = null

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The callback ignores the granted map and only bumps
     * resumeTick, so the root re-reads the permission checks itself.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resumeTick++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before setContent because the root reads Prefs (sharing flag, volume, email,
        // token) during its first composition.
        Prefs.init(this)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // resumeTick, update and updateProgress are snapshot state read inside
                    // setContent, so any write to them recomposes the root with the new values.
                    DaltaTorApp(
                        resumeTick = resumeTick,
                        onRequestPermissions = { requestPermissions(Permissions.missing(this)) },
                        onRequestTripPermissions = { requestPermissions(Permissions.missingForTrip(this)) },
                        onOpenLocationSettings = { open(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                        onOpenUrl = { open(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                        update = update,
                        updateProgress = updateProgress,
                        onInstallUpdate = ::installUpdate,
                        onCheckUpdates = ::checkUpdates,
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume, so flags are re-read after the user returns from system settings
        // or another app.
        resumeTick++
    }

    private fun requestPermissions(missing: List<String>) {
        // With nothing missing, no dialog is shown, but the tick is still bumped so the caller
        // sees refreshed flags just as after a real request.
        if (missing.isEmpty()) resumeTick++ else permissionRequest.launch(missing.toTypedArray())
    }

    private fun open(intent: Intent) {
        // startActivity throws ActivityNotFoundException when no app handles the intent; the catch
        // turns that into a toast instead of a crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Не нашлось приложения, чтобы открыть это", Toast.LENGTH_LONG).show()
        }
    }

    private fun checkUpdates() {
        lifecycleScope.launch {
            // The network check runs on the IO dispatcher; the code after withContext resumes on
            // the lifecycle scope's main thread, so the state write and the toast happen there.
            val check = withContext(Dispatchers.IO) { Updater.check() }
            if (check.outcome == CheckOutcome.UPDATE_FOUND) update = check.latest
            // Exhaustive over the three outcomes, so each check ends with exactly one toast.
            val text = when (check.outcome) {
                CheckOutcome.UPDATE_FOUND -> "Есть новая версия ${check.latest?.versionName} — карточка на главном экране"
                CheckOutcome.UP_TO_DATE -> "У вас последняя версия"
                CheckOutcome.FAILED -> "Не удалось проверить обновления — нет связи с сервером"
            }
            Toast.makeText(this@MainActivity, text, Toast.LENGTH_LONG).show()
        }
    }

    /** Первое нажатие скачивает файл, после загрузки — отдаёт его системному установщику. */
    private fun installUpdate(latest: Updater.Latest) {
        // Copied to a local so the null check and the use refer to the same value of the mutable
        // field.
        val file = updateFile
        // Second tap after a finished download: the file goes to the system installer through
        // open, which also covers a missing handler.
        if (updateProgress.stage == UpdateStage.READY && file != null) {
            open(Updater.installIntent(this, file))
            return
        }
        // A tap during a download does nothing, so only one download runs at a time.
        if (updateProgress.stage == UpdateStage.DOWNLOADING) return
        // Set synchronously before launching, so a tap that arrives before the coroutine starts
        // already hits the DOWNLOADING guard.
        updateProgress = UpdateProgress(UpdateStage.DOWNLOADING)
        lifecycleScope.launch {
            updateFile = withContext(Dispatchers.IO) {
                // The progress callback may run off the main thread, so each update is posted with
                // runOnUiThread; updateFile itself is assigned on the main thread after
                // withContext returns.
                Updater.download(applicationContext, latest, { p -> runOnUiThread { updateProgress = p } })
            }
        }
    }
}

/**
 * Корень приложения. Экран выбирает навигационный стек; данные замера и сессии
 * держатся на этом уровне:
 *  * результат переживает возврат на главную (состояние живёт здесь,
 *    а не на экране);
 *  * без результата экраны результата и деталей возвращают на главную.
 */
@Composable
private fun DaltaTorApp(
    resumeTick: Int,
    onRequestPermissions: () -> Unit,
    onRequestTripPermissions: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onOpenUrl: (String) -> Unit,
    // обновление приложения; проверка — по кнопке в «О DaltaTor»
    update: Updater.Latest?,
    updateProgress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
    onCheckUpdates: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The first screen depends on whether consent was already accepted: Home if so, otherwise
    // Onboarding.
    val stack = rememberNavStack(if (Consent.accepted) Screen.Home else Screen.Onboarding)
    // Trip info is collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the trip screen.
    val trip by TripState.info.collectAsStateWithLifecycle()

    // Состояние сессии/результата переживает навигацию (не зависит от экрана).
    val progressHolder = remember { mutableStateOf<SessionEvent.Progress?>(null) }
    var progress by progressHolder
    // Seeded from ResultStore.last, so the home screen can offer the previous result even after a
    // restart.
    val reportHolder = remember { mutableStateOf(ResultStore.last) }
    var report by reportHolder
    var status by remember { mutableStateOf<MobileStatus?>(null) }
    var fact by remember { mutableStateOf<CellFact?>(null) }

    // Настройка отправки на карту. Флаг и громкость — в Prefs, живут между запусками.
    var shareEnabled by remember { mutableStateOf(Prefs.shareEnabled) }
    var volumeMb by remember { mutableIntStateOf(Prefs.volumeMb) }
    // Held as an object for the same reason as progressHolder: the session collector writes upload
    // text into it.
    val uploadStateHolder = remember { mutableStateOf<String?>(null) }
    var uploadState by uploadStateHolder
    // null — удаление не запускали, иначе текст хода или итога под кнопкой
    var forgetState by remember { mutableStateOf<String?>(null) }
    // почта вошедшего аккаунта, null — не вошли
    val accountHolder = remember { mutableStateOf(Prefs.email) }
    var account by accountHolder

    // Вход по почтовому коду.
    var loginEmail by remember { mutableStateOf(Prefs.email ?: "") }
    var loginCode by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var loginBusy by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }

    // Keyed on resumeTick, so these checks run again only when the tick changes, for example from
    // 3 to 4 after returning from location settings.
    val locationGranted = remember(resumeTick) { Permissions.locationGranted(ctx) }
    val locationEnabled = remember(resumeTick) { Permissions.locationEnabled(ctx) }
    // Есть ли все права для поездки; пересчитывается при возврате в приложение.
    val tripPermissionsReady = remember(resumeTick) { Permissions.missingForTrip(ctx).isEmpty() }

    // При возврате в приложение и на главную обновляем сведения о связи и соте.
    LaunchedEffect(resumeTick, stack.current) {
        // The effect restarts when either the tick or the current screen changes, but it reads
        // telephony and the cached cell only while Home is shown.
        if (stack.current == Screen.Home) {
            status = Telephony.read(ctx)
            fact = CellReader.cached(ctx)
        }
    }
    // При запуске и при включении отправки досылаем замеры из очереди.
    LaunchedEffect(shareEnabled) { if (shareEnabled) Uploader.flushQueue() }

    // The queue flush above is keyed on shareEnabled, so it runs on the first composition and
    // again on every change of the flag, flushing only when the flag is true.
    when (stack.current) {
        // Order on accept: record consent, ask for permissions, then reset the stack so Back
        // cannot return to onboarding.
        Screen.Onboarding -> OnboardingScreen(onAccept = {
            Consent.accept()
            onRequestPermissions()
            stack.reset(Screen.Home)
        })

        // Each setting callback writes both the Compose state and Prefs, so the screen updates now
        // and the value survives a restart. onStart clears the old progress and upload text before
        // pushing Measuring, so the new run begins at PREPARING with 0 percent.
        Screen.Home -> HomeScreen(
            status = status,
            cell = fact,
            locationGranted = locationGranted,
            locationEnabled = locationEnabled,
            volumeMb = volumeMb,
            onVolume = { volumeMb = it; Prefs.volumeMb = it },
            share = shareEnabled,
            onShare = { shareEnabled = it; Prefs.shareEnabled = it },
            account = account,
            onLogin = {
                loginError = null
                codeSent = false
                loginCode = ""
                stack.push(Screen.Login)
            },
            onRequestPermissions = onRequestPermissions,
            onOpenLocationSettings = onOpenLocationSettings,
            onStart = {
                progress = null
                uploadState = null
                stack.push(Screen.Measuring)
            },
            onTrip = { stack.push(Screen.Trip) },
            onOpenMap = { onOpenUrl("https://coverage.example") },
            lastReport = report,
            onOpenLast = { stack.push(Screen.Result) },
            onOpenAbout = { stack.push(Screen.About) },
            update = update,
            updateProgress = updateProgress,
            onInstallUpdate = onInstallUpdate,
        )

        Screen.Measuring -> {
            // Сессия запускается при входе на экран и отменяется при уходе с него.
            LaunchedEffect(Unit) {
                // Keyed to Unit, so the session starts once per entry to Measuring. Cancel resets
                // to Home, which stops the collection.
                // Leaving Measuring cancels this effect; the upload survives because sendToMap
                // launches on the app-level scope.
                MobileSession(ctx).run().collect(SessionEventCollector(stack, ctx, progressHolder,
                    reportHolder, scope, uploadStateHolder, accountHolder))
            }
            // With no progress yet, the screen shows PREPARING, 0 percent and an empty sample
            // list.
            val p = progress
            MeasuringScreen(
                stage = p?.stage ?: Stage.PREPARING,
                percent = p?.percent ?: 0,
                samples = p?.samples.orEmpty(),
                onCancel = { stack.reset(Screen.Home) },
            )
        }

        Screen.Result -> {
            // With no report, the stack goes back to Home and this composition pass returns early,
            // so the result screen is never drawn without data.
            val r = report ?: run { stack.reset(Screen.Home); return }
            // onAgain resets to Home before pushing Measuring, so Back from the new run leads Home
            // rather than to the old result. onEnableSharing sets Prefs.shareEnabled before
            // calling sendToMap, because sendToMap returns silently while that flag is false.
            ResultScreen(
                report = r,
                shareEnabled = shareEnabled,
                uploadState = uploadState,
                onShare = { shareReport(ctx, r) },
                onDetails = { stack.push(Screen.Details) },
                onAgain = {
                    progress = null
                    uploadState = null
                    stack.reset(Screen.Home)
                    stack.push(Screen.Measuring)
                },
                // Нажатие «Отправить» — согласие и на будущее: флаг отправки встаёт в true.
                onEnableSharing = {
                    shareEnabled = true
                    Prefs.shareEnabled = true
                    sendToMap(scope, { uploadState = it }, ctx, report = r) {
                        // The account is re-read from Prefs after the upload attempt, so the
                        // screen shows whatever sign-in state the attempt left.
                        account = Prefs.email
                    }
                },
            )
        }

        Screen.Details -> {
            val r = report ?: run { stack.reset(Screen.Home); return }
            DetailsScreen(report = r)
        }

        Screen.Trip -> {
            TripScreen(
                info = trip,
                shareEnabled = shareEnabled,
                signedIn = account != null,
                onLogin = {
                    loginError = null
                    codeSent = false
                    loginCode = ""
                    stack.push(Screen.Login)
                },
                permissionsReady = tripPermissionsReady,
                onRequestPermissions = onRequestTripPermissions,
                onEnableSharing = {
                    shareEnabled = true
                    Prefs.shareEnabled = true
                },
                onStart = { TripService.start(ctx) },
                onStop = { TripService.stop(ctx) },
            )
        }

        Screen.Login -> LoginScreen(
            email = loginEmail,
            code = loginCode,
            codeSent = codeSent,
            busy = loginBusy,
            error = loginError,
            onEmail = { loginEmail = it },
            onCode = { loginCode = it.filter { c -> c.isDigit() }.take(6) },
            onSendCode = {
                loginBusy = true; loginError = null
                scope.launch {
                    // Busy is set and the old error cleared before launching; the email is trimmed
                    // so stray spaces are not sent.
                    when (val r = Auth.requestCode(loginEmail.trim())) {
                        is ApiResult.Ok -> {
                            codeSent = true
                            // если письмо не ушло — говорим это сразу
                            loginError = Auth.lastEmailWarning
                        }
                        is ApiResult.Refused -> loginError = r.reason
                        is ApiResult.Down -> loginError = r.message
                    }
                    // Reset after every outcome, so the buttons are enabled again whether the
                    // request succeeded, was refused or failed.
                    loginBusy = false
                }
            },
            onSubmitCode = {
                loginBusy = true; loginError = null
                scope.launch {
                    when (val r = Auth.verifyCode(loginEmail.trim(), loginCode)) {
                        is ApiResult.Ok -> {
                            // без привязки устройства вход не считаем: остаёмся на вводе кода
                            if (!DeviceKeys.installEnrollment(r.value)) {
                                // If device enrollment fails, the user stays on the code screen
                                // with this message, and neither the account nor the sharing flag
                                // changes.
                                loginError = "Не получилось привязать это устройство к аккаунту — без этого вышки не пошлём. Попробуйте позже."
                            } else {
                                account = Prefs.email
                                // вход подтверждён — включаем отправку на карту
                                shareEnabled = true; Prefs.shareEnabled = true
                                // Pops back to whichever screen pushed Login, Home or Trip.
                                stack.pop()
                            }
                        }
                        is ApiResult.Refused -> loginError = r.reason
                        is ApiResult.Down -> loginError = r.message
                    }
                    loginBusy = false
                }
            },
            onBack = { stack.pop() },
        )

        Screen.About -> AboutScreen(
            account = account,
            onSignOut = {
                scope.launch {
                    Auth.logout()
                    // After logout, the account and sharing flag are re-read from Prefs instead of
                    // being set here, so the screen matches what logout stored.
                    account = Prefs.email
                    shareEnabled = Prefs.shareEnabled
                }
            },
            forgetState = forgetState,
            onForget = {
                // Итог удаления показываем строкой под кнопкой.
                forgetState = "Удаляю…"
                scope.launch {
                    // Each of the three outcomes produces the line shown under the button; only
                    // Refused also clears the local enrollment.
                    forgetState = when (Auth.forgetThisPhone()) {
                        is ApiResult.Ok ->
                            "Ваше устройство отвязано, аккаунт email удалён"
                        is ApiResult.Refused -> {
                            // сервер уже отвязал телефон — стираем привязку и здесь; аккаунт остался
                            DeviceKeys.forgetEnrollment()
                            "Ваше устройство отвязано от аккаунта. Аккаунт e-mail остался — удалить его можно руками на webatlas.example."
                        }
                        is ApiResult.Down ->
                            "Нет связи с картой. Ничего не отсылали и ничего не стёрли, доверие осталось как было — попробуйте чуть позже."
                    }
                    // As after logout, the screen shows whatever the forget left in Prefs.
                    account = Prefs.email
                    shareEnabled = Prefs.shareEnabled
                }
            },
            onOpenMap = { onOpenUrl("https://coverage.example") },
            onOpenPrivacy = { onOpenUrl("https://coverage.example/privacy") },
            onCheckUpdates = onCheckUpdates,
        )
    }
}

private fun shareReport(ctx: Context, report: Report) {
    // ReportShare.share returns false when the report could not be handed to another app, and the
    // user then gets a toast.
    if (!ReportShare.share(ctx, report)) {
        Toast.makeText(ctx, "Не нашлось приложения для отправки", Toast.LENGTH_LONG).show()
    }
}

/**
 * Отправить замер на карту и сразу сказать словами, как всё прошло:
 * добавлен / сеанс истёк / нет связи.
 * [onDone] вызывается после попытки отправки, до показа итога.
 */
internal fun sendToMap(
    scope: CoroutineScope,
    setState: (String?) -> Unit,
    ctx: Context,
    report: Report,
    onDone: () -> Unit,
) {
    // With sharing off, the function returns without touching the state text.
    if (!Prefs.shareEnabled) return
    // Нет сессии — на карту не поедет, говорим это сразу.
    if (Prefs.authToken == null) {
        // Without a token nothing is sent, and the state text asks the user to sign in by email.
        setState("Замер не ушёл: войдите по почте, чтобы он попал на вашу карту")
        return
    }
    // The state text is set before the spot check, so a report without a location ends with a
    // message rather than a silent return.
    setState(if (report.spot == null) "Замер не ушёл на карту: не удалось определить место" else "Отправляю на карту…")
    if (report.spot == null) return
    scope.launch {
        // Runs on the passed-in scope, which the root remembers, so leaving the result screen does
        // not cancel an upload already started.
        val sent = Uploader.send(ctx, report)
        // onDone runs before the final text is set, so callers can refresh state, such as the
        // account, from Prefs first.
        onDone()
        setState(when {
            sent -> "Замер добавлен на вашу карту"
            // Reached only after a failed send: a token that is now missing means the session
            // expired, otherwise the failure is reported as no connection.
            Prefs.authToken == null -> "Сеанс истёк — войдите по почте заново"
            else -> "Нет связи с сервером — отправлю при следующей проверке"
        })
    }
}
