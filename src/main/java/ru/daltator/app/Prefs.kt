package ru.daltator.app

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/** Все настройки приложения в одном месте. */
object Prefs {
    /**
     * init must run before any property is read, or lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) {
        // applicationContext keeps this object from holding an Activity.
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    // принятая версия текста согласия (0 по умолчанию).
    var consentVersion: Int
        get() = prefs.getInt(KEY_CONSENT, 0)
        set(v) { prefs.edit().putInt(KEY_CONSENT, v).apply() }

    // разрешил ли пользователь выгрузку в сводную карту.
    var shareEnabled: Boolean
        get() = prefs.getBoolean(KEY_SHARE, false)
        set(v) { prefs.edit().putBoolean(KEY_SHARE, v).apply() }

    // объём в МБ, по умолчанию 4.
    var volumeMb: Int
        get() = prefs.getInt(KEY_VOLUME, 4)
        set(v) { prefs.edit().putInt(KEY_VOLUME, v).apply() }

    /**
     * MB to bytes: shl 20 multiplies by 1048576, so 4 gives 4194304.
     */
    val volumeBytes: Int get() = volumeMb shl 20

    // анонимный id установки: случайный UUID, генерится один раз.
    fun getInstallId(): String {
        // Only the first call stores a new UUID. Later calls return that same value.
        prefs.getString(KEY_INSTALL, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL, id).apply()
        return id
    }

    // сброс id: записывается новый случайный UUID
    fun resetInstallId() {
        // Overwrites the stored id, so the next getInstallId returns this one.
        prefs.edit().putString(KEY_INSTALL, UUID.randomUUID().toString()).apply()
    }

    // токен входа по почте и адрес.
    var authToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) { prefs.edit().putString(KEY_TOKEN, v).apply() }

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(v) { prefs.edit().putString(KEY_EMAIL, v).apply() }

    // привязка телефона к аккаунту (номер устройства на сервере карты).
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE, null)
        set(v) { prefs.edit().putString(KEY_DEVICE, v).apply() }

    // очередь выгрузок; хранится как множество строк.
    var queue: List<String>
        get() = prefs.getStringSet(KEY_QUEUE, emptySet())?.toList() ?: emptyList()
        set(v) { prefs.edit().putStringSet(KEY_QUEUE, v.toSet()).apply() }

    val VOLUMES = listOf(1, 4, 8) // варианты объёма, МБ

    /**
     * Changing a file or key name makes stored values read as their defaults.
     */
    private const val FILE = "settings"
    private const val KEY_SHARE = "share_enabled"
    private const val KEY_CONSENT = "consent_version"
    private const val KEY_VOLUME = "volume_mb"
    private const val KEY_INSTALL = "install_id"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_EMAIL = "email"
    private const val KEY_QUEUE = "upload_queue"
    private const val KEY_DEVICE = "device_id"
}
