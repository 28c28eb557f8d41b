/*
 * Runs the watchdog service, boot receiver, machine info logger and crash logger against a plain
 * Application under Robolectric. Time moves only through the main looper's shadow clock. Started
 * services and activities are read back from the shadow application's queues, and each next...
 * call consumes one entry, so assertions follow start order.
 */
package com.ixvivo

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** W1 (watchdog, boot) and L1 (machine info log, crash log). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WatchdogBootAndLogsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    init {
        // JUnit builds a new instance for each test, so every test sees the storage as mounted;
        // the crash test reads its file from external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // the device's sdcard
    }

    private fun appInBackground() {
        val am = app.getSystemService(ActivityManager::class.java)
        // Reports this package as the only running process, with background importance.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
        }))
    }

    @Test
    fun watchdogBringsTheAppBackUnlessPaused() {
        appInBackground()
        Robolectric.buildService(WatchdogService::class.java).create()
        // Six seconds of looper time are enough here for the watchdog to queue a MainActivity
        // start, which the next line consumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        app.getSharedPreferences("watchdog_prefs", Context.MODE_PRIVATE).edit()
            .putLong("pause_until_ms", System.currentTimeMillis() + 60_000).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootStartsTheServicesAndTheUi() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // These two assertions require the receiver to start MqttService before WatchdogService.
        assertEquals(MqttService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLoggedLineIsInTheFileAndInRecentLogs() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        MachineInfoLogger.initialize(app)
        MachineInfoLogger.log("Test", "first line")
        MachineInfoLogger.log("Test", "second line")
        val recent = MachineInfoLogger.getRecentLogs(10)
        // getRecentLogs lists newest first, so the second line must have the lower index; the
        // message shows the whole text on failure.
        assertTrue(recent, recent.indexOf("second line") < recent.indexOf("first line"))
        val file = File(MachineInfoLogger.getLogFilePath()!!)
        assertTrue(file.readText().contains("[Test] second line"))
    }

    @Test
    fun anUncaughtExceptionLandsInTheCrashFile() {
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // Replaces the platform handler so the crash does not end the test process; handedOn then
        // proves CrashLogger passed the exception on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) } // the platform's: it ends the process
        CrashLogger.initializeCrashHandler()
        val crash = Thread { throw IllegalStateException("boom for the crash log") }
        crash.start()
        crash.join()
        // Restored before any assertion, so a failing check below cannot leave the replacement
        // handler installed.
        Thread.setDefaultUncaughtExceptionHandler(saved)
        val log = File(Environment.getExternalStorageDirectory(), "app_crash_log.txt").readText()
        assertTrue(log.contains("Exception: boom for the crash log"))
        assertEquals("boom for the crash log", handedOn.single().message)
    }
}
