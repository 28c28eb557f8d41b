/*
 * Runs the vending app's process-wide startup: Hilt injects the product database, then `onCreate`
 * applies settings, restores saved products and starts background work in a fixed order. Most
 * steps run either synchronously on the main thread (snapshot restore, MDB port and listener
 * setup) or as fire-and-forget coroutines on `Dispatchers.IO` (database count, root prompt, app
 * cleanup, logcat capture, log writes). Root commands go through `trySuCommands`, which tries
 * several `su` argument formats and reports the outcome as an `SuResult`. Progress is written to
 * `startup/startup.log` and `startup/restarts.log` under `filesDir`, and MDB traffic goes to
 * `MachineInfoLogger`. The static `instance` and `persistentLogcatProcess` are shared across
 * threads, so both are volatile.
 */
package com.ixvivo

import android.app.Application
import android.content.Intent
import android.os.Build
import android.util.Log
import com.tallanor.drivers.control.MdbListener
import com.tallanor.drivers.control.MdbManager
import com.ixvivo.config.AppConfig
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.domain.model.Product
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltAndroidApp(Application::class)
class VendingApplication : Hilt_VendingApplication() {
    
    /**
     * Outcome of one `su` attempt; `exitCode` is -1 and `stderr` holds an exception message or a
     * fixed text when no process result exists.
     */
    private data class SuResult(
        val success: Boolean,
        val exitCode: Int,
        val stderr: String?
    )

    companion object {
        private const val TAG = "VendingApplication"
        private const val STARTUP_CLEANUP_PREFS = "startup_cleanup_prefs"
        private const val STARTUP_CLEANUP_DONE_KEY = "uninstall_unwanted_apps_done"
        /**
         * Set in `onCreate` and read from any thread through `getInstance`, which returns null
         * until `onCreate` has run.
         */
        @Volatile
        private var instance: VendingApplication? = null
        /**
         * Holds the running logcat capture so a later call to `startPersistentLogcatCapture` in
         * the same process returns early instead of starting a second writer.
         */
        @Volatile
        private var persistentLogcatProcess: Process? = null
        
        fun getInstance(): VendingApplication? = instance
    }
    
    @Inject
    lateinit var database: ProductDatabase
    
    override fun onCreate() {
        // The Hilt base class performs field injection here, so `database` can be used only after
        // this call.
        super.onCreate()
        Log.d(TAG, "Initializing application")
        logStartup("Application onCreate start")
        // The instance is stored after logStartup is launched, which only starts background work
        // and does not need the instance.
        instance = this
        logStartup("Instance stored")
        
        // Initialize configuration
        AppConfig.init(this)
        // After AppConfig.init, so the restart line can carry the app version.
        recordRestart()
        
        // Initialize Machine Info Logger
        MachineInfoLogger.initialize(this)
        MachineInfoLogger.log(TAG, "MachineInfoLogger initialized")

        // The port is passed to `MdbManager` before the listener is attached.
        applyMdbDefaultPort()
        // Both MDB steps catch their own exceptions, so a missing serial driver only produces a
        // log line and startup continues.
        bindMdbListener()
        
        // Startup cache policy: preserve product database.
        logStartup("Startup cache policy: preserving product database")
        
        // Restore products from an upgrade snapshot when the database is empty.
        restoreProductsFromUpgradeSnapshotIfNeeded()
        
        // Initialize database
        initDatabase()
        logStartup("Database init scheduled")
        
        // Initialize crash logger
        CrashLogger.initializeCrashHandler()
        logStartup("Crash logger initialized")

        // Request superuser prompt on startup
        requestRootAccess()
        logStartup("Root prompt requested")
        
        // Set system time zone if configured
        applySystemTimeZoneIfConfigured()
        logStartup("Time zone apply checked")

        // Remove or disable unwanted apps once.
        uninstallUnwantedAppsOnStart()
        logStartup("Startup cleanup scheduled")

        // Hard-start persistent watchdog foreground service.
        startWatchdogService()
        logStartup("Watchdog service started")

        // Ensure a persistent logcat capture file exists for crash/background issues.
        startPersistentLogcatCapture()
        logStartup("Logcat capture started")
    }
    
    /**
     * Runs on an IO coroutine, so the count it logs includes products written by the snapshot
     * restore, which finished synchronously before this call.
     */
    private fun initDatabase() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cachedCount = database.getProductCount()
                Log.d(TAG, "Database initialized with $cachedCount cached products")
                logStartup("Database initialized with $cachedCount cached products")
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing database", e)
                logStartup("Database init error: ${e.message}")
            }
        }
    }

    /**
     * Runs synchronously on the calling thread, so the restored rows are in the database before
     * any later startup step reads it.
     */
    private fun restoreProductsFromUpgradeSnapshotIfNeeded() {
        try {
            val snapshotFile = File(filesDir, "products_upgrade_snapshot.json")
            if (!snapshotFile.exists()) return

            // A non-empty database wins; the snapshot is left in place and is checked again on the
            // next start.
            val currentCount = database.getProductCount()
            if (currentCount > 0) {
                logStartup("Upgrade snapshot found but skipped (database already has $currentCount products)")
                return
            }

            val payload = snapshotFile.readText()
            val root = JSONObject(payload)
            val productsArr = root.optJSONArray("products")
            // `optJSONArray` returns null when the key is missing or is not an array, and both
            // cases end the restore without an error.
            if (productsArr == null || productsArr.length() == 0) {
                logStartup("Upgrade snapshot empty, skipping restore")
                return
            }

            val products = mutableListOf<Product>()
            for (i in 0 until productsArr.length()) {
                val obj = productsArr.optJSONObject(i) ?: continue
                val id = obj.optLong("id", 0L)
                val name = obj.optString("name", "")
                val price = obj.optString("price", "")
                // A blank or missing description is stored as null rather than an empty string.
                val description = obj.optString("description", "").ifBlank { null }
                val imageUrl = obj.optString("imageUrl", "")
                val currentQty = obj.optInt("currentQty", 0)
                val maxQty = obj.optInt("maxQty", 0)
                // A missing `slotStatus` defaults to 1, while the quantities default to 0.
                val slotStatus = obj.optInt("slotStatus", 1)
                // Only entries with a positive id and a non-blank name are kept; for example
                // `{"id":0,"name":"Cola"}` and `{"id":5,"name":" "}` are both dropped, while
                // `{"id":5,"name":"Cola"}` is kept with price "" and quantities 0.
                if (id > 0L && name.isNotBlank()) {
                    products.add(
                        Product(
                            id = id,
                            name = name,
                            price = price,
                            description = description,
                            imageUrl = imageUrl,
                            currentQty = currentQty,
                            maxQty = maxQty,
                            slotStatus = slotStatus
                        )
                    )
                }
            }

            if (products.isEmpty()) {
                logStartup("Upgrade snapshot parse produced 0 valid products")
                return
            }

            database.saveProducts(products)
            val restored = database.getProductCount()
            // The file is deleted only after a re-count shows rows in the database, so a restore
            // that wrote nothing leaves the snapshot available for the next start.
            if (restored > 0) {
                val deleted = snapshotFile.delete()
                if (deleted) {
                    logStartup("Upgrade snapshot restored ($restored products) and deleted")
                } else {
                    logStartup("Upgrade snapshot restored ($restored products), but delete failed")
                }
            } else {
                logStartup("Upgrade snapshot restore attempted but DB still empty")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore products from upgrade snapshot", e)
            logStartup("Upgrade snapshot restore error: ${e.message}")
        }
    }

    private fun startWatchdogService() {
        val watchdogIntent = Intent(this, WatchdogService::class.java)
        // From Android O on, starting a background service from the background is restricted, and
        // a service started with `startForegroundService` must promote itself to the foreground
        // soon after or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(watchdogIntent)
        } else {
            startService(watchdogIntent)
        }
    }

    private fun startPersistentLogcatCapture() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logDir = File(filesDir, "logcat")
                logDir.mkdirs()
                val logFile = File(logDir, "logcat.txt")

                // Passed to `su -c` as one shell string, so the file path is quoted; logcat's `-r`
                // and `-n` options rotate the file at 1024 KB and keep 4 rotated copies.
                val rootCmd = "logcat -v time -b main -b system -b crash -b events -f \"${logFile.absolutePath}\" -r 1024 -n 4"
                // The same command as a separate argument list, used without a shell when root is
                // unavailable.
                val directCmd = listOf(
                    "logcat",
                    "-v",
                    "time",
                    "-b",
                    "main",
                    "-b",
                    "system",
                    "-b",
                    "crash",
                    "-b",
                    "events",
                    "-f",
                    logFile.absolutePath,
                    "-r",
                    "1024",
                    "-n",
                    "4"
                )

                if (isProcessAlive(persistentLogcatProcess)) {
                    return@launch
                }

                // Try root capture first.
                var process: Process? = null
                // Each root format gets one second to fail; an `su` that is denied or rejects the
                // format usually exits within that time, while a working capture keeps running.
                process = startProcess(listOf("su", "-c", rootCmd))
                Thread.sleep(1000)
                if (!isProcessAlive(process)) {
                    process?.destroy()
                    process = startProcess(listOf("su", "0", "sh", "-c", rootCmd))
                    Thread.sleep(1000)
                }
                // The non-root fallback is checked right away, without the one-second wait used
                // for the root attempts.
                if (!isProcessAlive(process)) {
                    process?.destroy()
                    // Final fallback without root.
                    process = startProcess(directCmd)
                }

                // Only a process still running after these checks is stored; earlier dead attempts
                // were destroyed before the next attempt started.
                if (isProcessAlive(process)) {
                    persistentLogcatProcess = process
                    MachineInfoLogger.log("LogcatCapture", "Persistent logcat capture started at ${logFile.absolutePath}")
                } else {
                    MachineInfoLogger.log("LogcatCapture", "Failed to start persistent logcat capture")
                }
            } catch (e: Exception) {
                MachineInfoLogger.log("LogcatCapture", "Error starting logcat capture: ${e.message}")
            }
        }
    }

    /**
     * Merges stderr into stdout, and returns null instead of throwing when the binary cannot be
     * started, so callers only need the null and liveness checks.
     */
    private fun startProcess(command: List<String>): Process? {
        return try {
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * `exitValue` throws `IllegalThreadStateException` while the process is still running, so that
     * exception means alive, and a returned exit code means it has ended.
     */
    private fun isProcessAlive(process: Process?): Boolean {
        if (process == null) return false
        return try {
            process.exitValue()
            false
        } catch (_: IllegalThreadStateException) {
            true
        } catch (_: Exception) {
            false
        }
    }
    
    private fun bindMdbListener() {
        try {
            val mdbManager = MdbManager.getInstance()
            mdbManager.setListener(object : MdbListener {
                override fun onMdbAckReceived(commandSent: Byte) {
                    // `%02X` prints a `Byte` as unsigned, so a command byte of -1 is logged as
                    // `0xFF` and 10 as `0x0A`.
                    val cmdHex = String.format("0x%02X", commandSent)
                    MachineInfoLogger.log("MDB", "ACK received: $cmdHex")
                }

                override fun onMdbNakReceived(commandSent: Byte) {
                    val cmdHex = String.format("0x%02X", commandSent)
                    MachineInfoLogger.log("MDB", "NAK received: $cmdHex")
                }

                override fun onMdbDataPacketReceived(data: ByteArray) {
                    // Bytes are joined with single spaces, for example [0x01, -2] becomes "01 FE".
                    val dataHex = data.joinToString(" ") { String.format("%02X", it) }
                    MachineInfoLogger.log("MDB", "Data: $dataHex")
                }

                override fun onMdbError(errorMsg: String) {
                    MachineInfoLogger.log("MDB", "Error: $errorMsg")
                }

                override fun onMdbLog(logMsg: String) {
                    MachineInfoLogger.log("MDB", logMsg)
                }
            })
            MachineInfoLogger.log(TAG, "MDB listener bound")
        } catch (e: Exception) {
            MachineInfoLogger.log(TAG, "Failed to bind MDB listener: ${e.message}")
        }
    }

    private fun applyMdbDefaultPort() {
        try {
            val prefs = getSharedPreferences("serial_prefs", MODE_PRIVATE)
            // A missing, empty or whitespace-only saved path counts as unset; otherwise the
            // trimmed value is used.
            val mdbPort = prefs.getString("mdb_serial_path", null)?.trim()?.takeIf { it.isNotBlank() }
            if (mdbPort == null) {
                MachineInfoLogger.log(TAG, "MDB default port not set yet (runtime serial config)")
                return
            }
            MdbManager.setDefaultPort(mdbPort)
            MachineInfoLogger.log(TAG, "MDB default port set to $mdbPort")
        } catch (e: Exception) {
            MachineInfoLogger.log(TAG, "Failed to set MDB default port: ${e.message}")
        }
    }
    
    /**
     * Runs `id` through several `su` formats only to trigger the superuser prompt early and record
     * whether root works; the command output itself is not used.
     */
    private fun requestRootAccess() {
        CoroutineScope(Dispatchers.IO).launch {
            val result = trySuCommands(
                listOf(
                    arrayOf("su", "-c", "id"),
                    arrayOf("su", "0", "id"),
                    arrayOf("su", "0", "sh", "-c", "id"),
                    arrayOf("su", "id")
                )
            )

            if (result.success) {
                Log.i(TAG, "Root access granted on startup")
                logStartup("Root access granted on startup")
            } else {
                val stderr = result.stderr?.takeIf { it.isNotBlank() }
                val suffix = if (stderr != null) " | stderr: $stderr" else ""
                Log.i(TAG, "Root access denied on startup (code ${result.exitCode})$suffix")
                logStartup("Root access denied (code ${result.exitCode})$suffix")
            }
        }
    }

    /**
     * Wraps a command for `su`'s shell, so shell operators such as `||` inside `command` work.
     */
    private fun runRootCommand(command: String): SuResult {
        return trySuCommands(
            listOf(
                arrayOf("su", "-c", command),
                arrayOf("su", "0", "sh", "-c", command)
            )
        )
    }

    /**
     * Stops at the first format that exits 0. For any other non-zero exit or an exception it also
     * stops and reports failure, unless stderr mentions "invalid uid/gid", which moves on to the
     * next format; for example, a rejected `su -c id` followed by a denied `su 0 id` returns the
     * second attempt's exit code.
     */
    private fun trySuCommands(commands: List<Array<String>>): SuResult {
        commands.forEach { cmd ->
            try {
                val process = Runtime.getRuntime().exec(cmd)
                // Reading stderr to the end blocks until the process closes it, so the exit code
                // read next is final.
                val stderr = process.errorStream.bufferedReader().use { it.readText() }.trim()
                val exitCode = process.waitFor()
                if (exitCode == 0) {
                    return SuResult(true, exitCode, stderr)
                }
                // Do not short-circuit on "invalid uid/gid"; continue with fallback command formats.
                if (stderr.contains("invalid uid/gid", ignoreCase = true)) {
                    return@forEach
                }
                return SuResult(false, exitCode, stderr)
            } catch (e: Exception) {
                return SuResult(false, -1, e.message)
            }
        }

        // Reached only when every format was rejected with "invalid uid/gid".
        return SuResult(false, -1, "su command formats rejected")
    }

    
    /**
     * Runs at most once per install: the preference flag is checked here on the main thread and
     * set only after the background loop has tried every package.
     */
    private fun uninstallUnwantedAppsOnStart() {
        val prefs = getSharedPreferences(STARTUP_CLEANUP_PREFS, MODE_PRIVATE)
        val alreadyDone = prefs.getBoolean(STARTUP_CLEANUP_DONE_KEY, false)
        if (alreadyDone) {
            MachineInfoLogger.log("AppCleanup", "Startup cleanup skipped (already completed)")
            return
        }

        val unwantedPackages = listOf(
            "com.android.chrome",
            "com.android.gallery3d",
            "com.android.camera2",
            "com.android.music",
            "com.android.musicfx",
            "com.android.calculator2",
            "com.termux",
            "com.ys.service"
        )
        
        CoroutineScope(Dispatchers.IO).launch {
            // Packages that are not installed are skipped without any root call or log line.
            unwantedPackages.forEach { pkg ->
                if (isPackageInstalled(pkg)) {
                    // Try normal uninstall first, fallback to disable.
                    val cmd = "pm uninstall -k --user 0 $pkg || pm disable-user --user 0 $pkg"
                    val result = runRootCommand(cmd)

                    if (result.success) {
                        MachineInfoLogger.log("AppCleanup", "Removed/disabled $pkg")
                    } else {
                        val stderr = result.stderr?.takeIf { it.isNotBlank() }
                        val suffix = if (stderr != null) " | stderr: $stderr" else ""
                        MachineInfoLogger.log("AppCleanup", "Failed to remove $pkg (code ${result.exitCode})$suffix")
                    }
                }
            }
            // Written even when some packages failed, so failed packages are not retried on later
            // starts.
            prefs.edit().putBoolean(STARTUP_CLEANUP_DONE_KEY, true).apply()
            MachineInfoLogger.log("AppCleanup", "Startup cleanup marked as completed")
        }
    }
    
    /**
     * `getPackageInfo` throws when the package is absent for this user; any exception is treated
     * as not installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }
    
    /**
     * Each call launches its own IO coroutine, so lines from calls made close together can be
     * appended in a different order than the calls were made.
     */
    private fun logStartup(message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logDir = File(filesDir, "startup")
                logDir.mkdirs()
                val logFile = File(logDir, "startup.log")
                // A new formatter is built for each call because `SimpleDateFormat` is not
                // thread-safe and these writes run on several IO threads.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(Date())
                logFile.appendText("[$timestamp] $message\n")
            } catch (_: Exception) {}
        }
    }
    
    private fun recordRestart() {
        // Writes to `restarts.log` beside `startup.log`, so process starts can be counted
        // separately from the other startup messages.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logDir = File(filesDir, "startup")
                logDir.mkdirs()
                val restartFile = File(logDir, "restarts.log")
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(Date())
                // Writes one line per process start, with the version from AppConfig.
                restartFile.appendText("[$timestamp] app_start v${AppConfig.appVersion}\n")
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads no setting and changes nothing, so the time-zone step in `onCreate` only produces its
     * log line.
     */
    private fun applySystemTimeZoneIfConfigured() {
        // Intentionally a no-op.
    }
}
