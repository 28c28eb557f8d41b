/*
 * Holds app-wide settings as a singleton: compile-time constants, plus values kept in
 * SharedPreferences through the context that init binds. The machine id is looked up in the
 * current prefs, then the legacy prefs, then a backup file, and is otherwise drawn at random.
 * Whichever source supplies it, the id is written back and published through machineIdFlow.
 * Support contacts, the inventory sync URL and the endpoint overrides are trimmed, checked and
 * stored per key, with a built-in default or null when nothing usable is stored or no context is
 * known. init should run first, because until then appVersion throws.
 */
package com.ixvivo.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random

// ======================================
//  Central configuration for the app
// ======================================
object AppConfig {

    /**
     * Starts at the compiled-in default id, so collectors see a value before init resolves the
     * stored one. Every path that settles on an id assigns it here.
     */
    private val _machineIdFlow = MutableStateFlow(machineId)
    val machineIdFlow: StateFlow<Int> = _machineIdFlow.asStateFlow()

    /**
     * Current prefs file for the id and its assigned flag. The legacy file holds the same two keys
     * and is written alongside it.
     */
    private const val MACHINE_ID_PREFS = "vendablesid"
    private const val MACHINE_ID_LEGACY_PREFS = "machine_identity_prefs"
    private const val MACHINE_ID_KEY = "machine_id"
    private const val MACHINE_ID_ASSIGNED_KEY = "machine_id_assigned"
    /**
     * Plain-text copy of the id kept outside app storage. Reads and writes of this file swallow
     * every exception, so a missing or unwritable path only disables this source.
     */
    private const val MACHINE_ID_BACKUP_FILE = "/sdcard/TCN/vendablesid.txt"
    /**
     * Inclusive range that every stored, backed-up or set id must fall in. The missing-key value
     * -1 used when reading prefs lies outside it.
     */
    private const val MACHINE_ID_MIN = 1
    private const val MACHINE_ID_MAX = 10_000_000
    /**
     * Minimum digit count for display ids; longer ids are never cut.
     */
    private const val MACHINE_ID_PAD_WIDTH = 6

    /**
     * Volatile, so a context bound on one thread is seen by getters on another.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the first call binds a context. Later calls still resolve the id again and reload
        // the sync URL cache.
        if (appContext == null) {
            appContext = context.applicationContext
        }
        val id = getMachineId(appContext)
        _machineIdFlow.value = id // Set initial machineId
        // Once the cache is filled here, getInventorySyncApiUrl returns it without reading prefs
        // or using its context argument.
        cachedInventorySyncApiUrl = loadInventorySyncApiUrl(appContext)
    }

    /**
     * Takes the id from the first valid source in a fixed order and repairs the other stores from
     * it. Example: the current prefs lack the key, so -1 is read; the legacy prefs hold 4821, so
     * 4821 is copied into both prefs files and the backup with the legacy assigned flag, and is
     * returned.
     */
    fun getMachineId(context: Context? = appContext): Int {
        // With no context, nothing is read; the default id is returned and the flow is left
        // unchanged.
        val resolvedContext = context ?: return machineId
        val prefs = resolvedContext.getSharedPreferences(MACHINE_ID_PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getInt(MACHINE_ID_KEY, -1)
        if (saved in MACHINE_ID_MIN..MACHINE_ID_MAX) {
            // The backup file is rewritten on every successful read, so it is recreated if it was
            // deleted.
            persistMachineIdBackup(saved)
            if (_machineIdFlow.value != saved) {
                _machineIdFlow.value = saved
            }
            return saved
        }

        readLegacyMachineId(resolvedContext)?.let { legacy ->
            persistMachineId(resolvedContext, legacy, isLegacyMachineIdAssigned(resolvedContext))
            _machineIdFlow.value = legacy
            return legacy
        }

        readMachineIdBackup()?.let { backup ->
            persistMachineId(resolvedContext, backup, markAssigned = true)
            _machineIdFlow.value = backup
            return backup
        }

        // The upper bound of nextInt is exclusive, hence the +1, so MACHINE_ID_MAX itself can be
        // drawn.
        val generated = Random.nextInt(MACHINE_ID_MIN, MACHINE_ID_MAX + 1)
        // Generated ids are stored as not assigned, so isMachineIdAssigned reports false until
        // setMachineId or a restore from the backup file marks the id as assigned.
        persistMachineId(resolvedContext, generated, markAssigned = false)
        _machineIdFlow.value = generated
        return generated
    }

    fun setMachineId(context: Context, value: Int, markAssigned: Boolean = true): Boolean {
        // An out-of-range value returns false, and nothing is written or published.
        if (value !in MACHINE_ID_MIN..MACHINE_ID_MAX) return false
        persistMachineId(context, value, markAssigned)
        _machineIdFlow.value = value
        return true
    }

    fun isMachineIdAssigned(context: Context? = appContext): Boolean {
        val resolvedContext = context ?: return false
        val prefs = resolvedContext.getSharedPreferences(MACHINE_ID_PREFS, Context.MODE_PRIVATE)
        // An explicit flag in the current file wins, even when it is false. The legacy flag is
        // read only when the key was never written to the current file.
        if (prefs.contains(MACHINE_ID_ASSIGNED_KEY)) {
            return prefs.getBoolean(MACHINE_ID_ASSIGNED_KEY, false)
        }
        return isLegacyMachineIdAssigned(resolvedContext)
    }

    /**
     * Example: 42 becomes "000042", while 1234567 stays "1234567".
     */
    fun formatMachineId(value: Int): String = value.toString().padStart(MACHINE_ID_PAD_WIDTH, '0')

    /**
     * Each read resolves the id again through getMachineId, so reading this can touch prefs and
     * the backup file.
     */
    val machineDisplayId: String
        get() = formatMachineId(getMachineId())

    // Writes the id to the current and legacy prefs and to the backup file.
    private fun persistMachineId(context: Context, value: Int, markAssigned: Boolean) {
        // apply() writes asynchronously. Both files receive the same id and flag, so either one
        // can restore the other.
        context.getSharedPreferences(MACHINE_ID_PREFS, Context.MODE_PRIVATE).edit()
            .putInt(MACHINE_ID_KEY, value)
            .putBoolean(MACHINE_ID_ASSIGNED_KEY, markAssigned)
            .apply()
        context.getSharedPreferences(MACHINE_ID_LEGACY_PREFS, Context.MODE_PRIVATE).edit()
            .putInt(MACHINE_ID_KEY, value)
            .putBoolean(MACHINE_ID_ASSIGNED_KEY, markAssigned)
            .apply()
        persistMachineIdBackup(value)
    }

    private fun readLegacyMachineId(context: Context): Int? {
        val legacy = context.getSharedPreferences(MACHINE_ID_LEGACY_PREFS, Context.MODE_PRIVATE)
            .getInt(MACHINE_ID_KEY, -1)
        // A missing key reads as -1, which is out of range and gives null.
        return legacy.takeIf { it in MACHINE_ID_MIN..MACHINE_ID_MAX }
    }

    private fun isLegacyMachineIdAssigned(context: Context): Boolean =
        context.getSharedPreferences(MACHINE_ID_LEGACY_PREFS, Context.MODE_PRIVATE)
            .getBoolean(MACHINE_ID_ASSIGNED_KEY, false)

    private fun readMachineIdBackup(): Int? {
        return try {
            val file = File(MACHINE_ID_BACKUP_FILE)
            if (!file.exists()) return null
            // Text that is not a whole number after trimming, or a number out of range, yields
            // null, the same as a missing file.
            file.readText().trim().toIntOrNull()?.takeIf { it in MACHINE_ID_MIN..MACHINE_ID_MAX }
        } catch (_: Exception) {
            null
        }
    }

    private fun persistMachineIdBackup(value: Int) {
        try {
            val file = File(MACHINE_ID_BACKUP_FILE)
            // Creates the parent directory first, so the write can succeed on a device where the
            // directory does not exist yet.
            file.parentFile?.mkdirs()
            file.writeText(value.toString())
        } catch (_: Exception) {
        }
    }

    // App version name from PackageInfo
    val appVersion: String
        get() {
            val context = appContext
                ?: throw IllegalArgumentException("AppConfig not initialized")
            val packageManager = context.packageManager
            // The PackageInfoFlags overload exists only from Android 13 (TIRAMISU); older versions
            // use the int-flag form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            return packageInfo.versionName!!
        }


    // Support Number
    private const val SUPPORT_PREFS = "support_contact_prefs"
    private const val SUPPORT_NUMBER_KEY = "support_number"
    private const val DEFAULT_SUPPORT_NUMBER = "0400 555 019"

    fun getSupportNumber(context: Context? = appContext): String {
        val resolvedContext = context ?: return DEFAULT_SUPPORT_NUMBER
        val prefs = resolvedContext.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(SUPPORT_NUMBER_KEY, DEFAULT_SUPPORT_NUMBER)
        // A missing key, or a stored value that is blank after trimming, falls back to the
        // default.
        val normalized = saved?.trim().takeIf { !it.isNullOrBlank() }
        return normalized ?: DEFAULT_SUPPORT_NUMBER
    }

    /**
     * Stores the trimmed number and returns it; blank input throws before anything is written.
     */
    fun setSupportNumber(context: Context, value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("Support number cannot be blank")
        }
        val prefs = context.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(SUPPORT_NUMBER_KEY, trimmed).apply()
        return trimmed
    }

    /**
     * Reads prefs on every access through the bound context.
     */
    val supportMessage: String
        get() = "Support: ${getSupportNumber()}"

    // Support Email
    private const val SUPPORT_EMAIL_KEY = "support_email"
    private const val DEFAULT_SUPPORT_EMAIL = "support@vendor.example"

    fun getSupportEmail(context: Context? = appContext): String {
        val resolvedContext = context ?: return DEFAULT_SUPPORT_EMAIL
        val prefs = resolvedContext.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(SUPPORT_EMAIL_KEY, DEFAULT_SUPPORT_EMAIL)
        // Same blank-to-default rule as the support number.
        val normalized = saved?.trim().takeIf { !it.isNullOrBlank() }
        return normalized ?: DEFAULT_SUPPORT_EMAIL
    }

    fun setSupportEmail(context: Context, value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("Support email cannot be blank")
        }
        val prefs = context.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(SUPPORT_EMAIL_KEY, trimmed).apply()
        return trimmed
    }

    val supportEmail: String
        get() = getSupportEmail()

    // Remote Sync API URL
    const val apkUpdateUrl: String = "https://updates.example/app-release.apk"

    /**
     * Key inside REMOTE_CONFIG_PREFS; the endpoint overrides share that file.
     */
    private const val INVENTORY_SYNC_URL_KEY = "inventory_sync_url"
    private const val REMOTE_CONFIG_PREFS = "remote_config_prefs"
    private const val DEFAULT_INVENTORY_SYNC_URL =
        "https://sync.example/webhook/WEBHOOK_ID_PLACEHOLDER"

    /**
     * In-memory copy of the sync URL. It is filled by init, by the first getter call that has a
     * context, or by the setter.
     */
    @Volatile
    private var cachedInventorySyncApiUrl: String? = null

    fun getInventorySyncApiUrl(context: Context? = appContext): String {
        // Once the URL is cached, the context argument is ignored.
        cachedInventorySyncApiUrl?.let { return it }

        // With neither a cache nor a context, the default is returned but not cached, so a later
        // call with a context still loads from prefs.
        val resolvedContext = context ?: return DEFAULT_INVENTORY_SYNC_URL
        val loaded = loadInventorySyncApiUrl(resolvedContext)
        cachedInventorySyncApiUrl = loaded
        return loaded
    }

    fun setInventorySyncApiUrl(context: Context, value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("Product update URL cannot be blank")
        }
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) {
            throw IllegalArgumentException("Product update URL must start with http:// or https://")
        }
        val prefs = context.getSharedPreferences(REMOTE_CONFIG_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(INVENTORY_SYNC_URL_KEY, trimmed).apply()
        // Updating the cache together with prefs stops getInventorySyncApiUrl from returning the
        // previous value.
        cachedInventorySyncApiUrl = trimmed
        return trimmed
    }

    // Endpoint overrides in the same prefs, for a machine whose broker or products API is not the
    // built-in one (e.g. a bench pointing both at its own address). Null means the built-in value.
    private const val MQTT_SERVER_URI_KEY = "mqtt_server_uri"
    private const val PRODUCTS_API_URL_KEY = "products_api_url"

    /**
     * Null when no context is bound or when nothing non-blank is stored.
     */
    fun getMqttServerUri(context: Context? = appContext): String? = loadEndpointOverride(context, MQTT_SERVER_URI_KEY)

    fun setMqttServerUri(context: Context, value: String): String =
        saveEndpointOverride(context, MQTT_SERVER_URI_KEY, value, "MQTT server URI", "tcp://", "ssl://")

    fun getProductsApiUrl(context: Context? = appContext): String? = loadEndpointOverride(context, PRODUCTS_API_URL_KEY)

    fun setProductsApiUrl(context: Context, value: String): String =
        saveEndpointOverride(context, PRODUCTS_API_URL_KEY, value, "Products API URL", "http://", "https://")

    /**
     * A null context, a missing key, or a value that is blank after trimming all give null.
     */
    private fun loadEndpointOverride(context: Context?, key: String): String? =
        context?.getSharedPreferences(REMOTE_CONFIG_PREFS, Context.MODE_PRIVATE)
            ?.getString(key, null)?.trim()?.takeIf { it.isNotBlank() }

    private fun saveEndpointOverride(context: Context, key: String, value: String, what: String, vararg schemes: String): String {
        val trimmed = value.trim()
        if (schemes.none { trimmed.startsWith(it, ignoreCase = true) }) {
            throw IllegalArgumentException("$what must start with ${schemes.joinToString(" or ")}")
        }
        // commit() writes synchronously, so the override is on disk when this returns. The other
        // settings use apply(), which does not wait.
        context.getSharedPreferences(REMOTE_CONFIG_PREFS, Context.MODE_PRIVATE).edit().putString(key, trimmed).commit()
        return trimmed
    }

    private fun loadInventorySyncApiUrl(context: Context?): String {
        if (context == null) return DEFAULT_INVENTORY_SYNC_URL
        val prefs = context.getSharedPreferences(REMOTE_CONFIG_PREFS, Context.MODE_PRIVATE)
        // Same trimmed blank-to-default rule as the support getters.
        val saved = prefs.getString(INVENTORY_SYNC_URL_KEY, DEFAULT_INVENTORY_SYNC_URL)
        return saved?.trim().takeIf { !it.isNullOrBlank() } ?: DEFAULT_INVENTORY_SYNC_URL
    }

    // ======================================
    //  Serial connections
    // ======================================
    const val vmcSerialPortKey = "vmc_serial_path"
    /**
     * These are const vals, so their values are inlined where they are used, and changing one
     * needs a rebuild.
     */
    const val mdbSerialPortKey = "mdb_serial_path"
    const val mdbBaudRate = 9600
    const val serialPrefsName = "serial_prefs"


    // ======================================
    // Default Machine Identity
    // ======================================
    const val machineId = 10001

    // Automatically attempt MDB sniff shortly after launch.
    const val autoStartMdbSniff = false
    // Delay before the first automatic sniff attempt (ms).
    const val autoStartMdbSniffDelayMs = 1500L

    // Automatically capture the MDB sniff response.
    const val autoCaptureMdbSniff = true
    // Total listen window (seconds) when auto-capturing the sniff response.
    const val autoCaptureMdbSniffSeconds = 30
    // Optional delay before auto-capture begins (ms).
    const val autoCaptureMdbSniffDelayMs = 4000L

    // Allow root-based timezone fallback.
    const val allowRootTimeZoneFallback = true
    // Preferred fallback timezone (IANA ID).
    const val systemTimeZoneId = ""
    // Apply the system timezone during startup.
    const val applySystemTimeZoneOnStart = false
    // Prompt for root access on startup.
    const val promptRootOnStart = true

    // Optional secondary raw monitor.
    const val enableSecondaryRawMonitor = false

    // ======================================
    // Timings for TakeProduct UI
    // ======================================
    const val takeProductAutoCloseMs = 60_000L

    // ======================================
    // Colour Configuration
    // ======================================
    /** App background as hex (RRGGBB). Example: "F0F0F0" */
    const val mainBackgroundHex: String = "F0F0F0"

}
