// STAND-IN for the kiosk device itself: runs the app under Robolectric (the host here) with every
// stand-in, until told to stop. Not a test (surefire's includes don't match it): `main` runs it
// through JUnitCore in a forked JVM (`run.sh`). It starts, in order, the MQTT broker, the products
// API and inventory webhook, the pty pair and the card terminal, writes the settings that point the
// app at them (as provisioning would), then boots: BOOT_COMPLETED goes to the app's receivers, and
// the service and activity starts that the app asks for, then and later, are carried out. It draws
// the screen to PNGs, reads commands appended to a file, and at `quit` shuts the device down
// (ACTION_SHUTDOWN) before the stand-ins stop.
package com.ixvivo.standin

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.MachineInfoLogger
import com.ixvivo.MainActivity
import com.ixvivo.config.AppConfig
import com.ixvivo.legacy.MenuSettingsStandJsActivity
import com.tallanor.drivers.control.TcnDrivesAidlControl
import com.ys.vending.service.YsService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi", shadows = [ProvisionedDevice::class, PinnedDialogWidth::class])
class KioskRunner {
    @get:Rule val compose = createEmptyComposeRule()
    private val dir = runDir().apply { mkdirs() }
    private val shots = File(dir, "screenshots").apply { mkdirs() }
    private var legacy: ActivityController<MenuSettingsStandJsActivity>? = null
    private val app by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private var scenario: ActivityScenario<MainActivity>? = null
    private var mainActivity: MainActivity? = null
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    /** After `home`: another app (the launcher) is in front, MainActivity stopped, until the kiosk app comes back. */
    private val atHome get() = scenario?.state == Lifecycle.State.CREATED

    @Test
    fun run() {
        val broker = LocalBroker(System.getProperty("run.mqttPort", "1883").toInt())
        val products = ProductsApiStandIn()
        val webhook = InventoryWebhookStandIn()
        val pty = PtyPair(Files.createTempDirectory("kiosk-mdb").toFile())
        val terminal = VmcTerminalStandIn(pty.terminalEnd)
        // `kill <pid>` ends the JVM through its shutdown hooks: take the broker and socat along
        Runtime.getRuntime().addShutdownHook(Thread { pty.close(); broker.close() })
        // provisioning: point the app at this machine's servers and serial port
        AppConfig.setMqttServerUri(app, broker.uri)
        AppConfig.setProductsApiUrl(app, products.url)
        AppConfig.setInventorySyncApiUrl(app, webhook.url)
        app.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit().putString("mdb_serial_path", pty.appEnd).commit()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.ys.vending", "com.ys.vending.service.YsService"), YsService.pool)

        // the device boots: BOOT_COMPLETED reaches the app's receivers (BootReceiver starts the services and the UI)
        setForeground(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        carryOutStarts()
        val commands = File(dir, "commands.txt").apply { writeText("") }
        val code = AppConfig.formatMachineId(AppConfig.getMachineId(app))
        println("KIOSK RUNNING pid=${ProcessHandle.current().pid()} machine=$code")
        println("  commands: append lines to ${commands.path}; screenshots in ${shots.path}")
        println("  MQTT: ${broker.uri}, topics /machine/$code/command and /machine/$code/ack")
        println("  products API ${products.url}, inventory webhook ${webhook.url}, MDB pty ${pty.appEnd}")
        println("  app log ${MachineInfoLogger.getLogFilePath()}, crash log ${File(Environment.getExternalStorageDirectory(), "app_crash_log.txt")}")
        var consumed = 0
        var lastShot = 0L
        try {
            while (true) {
                // Each pass moves the main looper's clock by 50 ms but takes at least 50 ms of
                // real time, so the app's timers run no faster than a device's wall clock, and
                // usually behind it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(50)
                carryOutStarts()
                val lines = commands.readLines()
                for (cmd in lines.drop(consumed).map { it.trim() }.filter { it.isNotEmpty() }) {
                    println("command: $cmd")
                    if (cmd == "quit") return shutDown()
                    try {
                        execute(cmd, terminal)
                    } catch (e: Throwable) {
                        println("command failed: $cmd: $e")
                    }
                }
                consumed = lines.size
                if (System.currentTimeMillis() - lastShot > 3000) {
                    lastShot = System.currentTimeMillis()
                    shot("latest")
                    File(dir, "inventory.txt").writeText(webhook.quantities.entries.joinToString("\n") { "${it.key}=${it.value}" })
                }
            }
        } finally {
            println("KIOSK STOPPING")
            scenario?.close()
            terminal.close(); pty.close(); products.close(); webhook.close(); broker.close()
        }
    }

    /** Carries out the service and activity starts that the app asked for, as the system would. */
    private fun carryOutStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // a started service is created once; each further start reaches the same instance
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Only MainActivity starts are carried out, whereas Android would start any activity
            // the intent resolves to.
            if (intent.component?.className != MainActivity::class.java.name) {
                println("activity start not carried out here: $intent")
                continue
            }
            // The start's intent is never passed on. On Android a singleTop activity at the top of
            // its task receives it through onNewIntent.
            val current = scenario
            if (current == null) {
                scenario = ActivityScenario.launch<MainActivity>(intent).also { it.onActivity { a -> mainActivity = a } }
                println("MainActivity started")
            } else if (current.state != Lifecycle.State.RESUMED) {
                current.moveToState(Lifecycle.State.RESUMED) // singleTop: the stopped instance comes back
                println("MainActivity brought back to the front")
            }
            setForeground(true)
        }
    }

    /** What ActivityManager tells the app of its process: in front, or behind another app with its foreground services. */
    private fun setForeground(inFront: Boolean) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
                importance = if (inFront) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
            },
        ))
    }

    /** A device shutting down: ACTION_SHUTDOWN reaches the app's receivers, and their last messages get time to leave. */
    private fun shutDown() {
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun execute(cmd: String, terminal: VmcTerminalStandIn) {
        val arg = cmd.substringAfter(' ', "")
        when (cmd.substringBefore(' ')) {
            "tap" -> {
                // a key of an open dialog wins over the same text on the screen behind it, and a
                // control over text that only shows it: the smallest control showing the text (the
                // keypad's key, not its panel showing the input line); icons match by their description
                val label = hasText(arg) or hasContentDescription(arg)
                val nodes = compose.onAllNodes(firstPresent(label and hasClickAction(), label))
                val node = nodes[nodes.fetchSemanticsNodes().withIndex().minByOrNull { it.value.size.width * it.value.size.height }?.index ?: 0]
                scrollToTop(node) // a control below the fold of a scrolling column, its results below it
                node.performClick()
            }
            "type" -> {
                // `type <text>` fills the first text field, `type <field label>: <text>` the one so labelled;
                // the text is set through the field's SetText action: focusing it hangs Compose under Robolectric
                val field = arg.substringBefore(": ", "")
                val text = if (field.isEmpty()) arg else arg.substringAfter(": ")
                val node = compose.onAllNodes(firstPresent(if (field.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(field)))[0]
                scrollToTop(node)
                node.performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
            }
            "slide" -> { // `slide <n> <value>`: the n-th slider on screen (1 = first) to a value of its range
                val node = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[arg.substringBefore(' ').toInt() - 1]
                scrollToTop(node)
                node.performSemanticsAction(SemanticsActions.SetProgress) { it(arg.substringAfter(' ').toFloat()) }
            }
            "home" -> { // another app comes to the front: the kiosk's process leaves the foreground, MainActivity stops
                scenario?.moveToState(Lifecycle.State.CREATED)
                setForeground(false)
                println("home: the kiosk app is in the background")
            }
            "swipe" -> compose.onRoot().performTouchInput { if (arg == "right") swipeRight() else swipeLeft() }
            "shot" -> shot(arg.ifBlank { "shot" })
            "approve" -> terminal.approve()
            "decline" -> terminal.decline()
            "silent" -> terminal.silent = true
            "reset" -> terminal.reset()
            "take" -> TcnDrivesAidlControl.getInstance().takeProduct()
            "failship" -> TcnDrivesAidlControl.getInstance().failNextShip(arg.ifBlank { "motor jammed" })
            "fault" -> TcnDrivesAidlControl.getInstance().addFault(arg.ifBlank { "87" })
            "legacy" -> legacy = Robolectric.buildActivity(MenuSettingsStandJsActivity::class.java).setup()
            "legacytap" -> legacyActivity()?.let { a ->
                val found = ArrayList<View>()
                a.window.decorView.findViewsWithText(found, arg, View.FIND_VIEWS_WITH_TEXT)
                found.firstOrNull()?.performClick()
            }
            else -> println("unknown command: $cmd")
        }
    }

    private fun legacyActivity() = legacy?.get()?.takeIf { !it.isFinishing }

    /** Scrolls the node's scrolling container, if it has one, so that the node stands at its top. */
    private fun scrollToTop(node: SemanticsNodeInteraction) {
        val target = node.fetchSemanticsNode()
        var box = target.parent
        while (box != null && SemanticsActions.ScrollBy !in box.config) box = box.parent
        box?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, target.positionInRoot.y - box.positionInRoot.y)
    }

    /** The matcher of the first group that has a node: an open dialog's nodes first, then the screen's. */
    private fun firstPresent(vararg matchers: SemanticsMatcher): SemanticsMatcher =
        (matchers.map { it and hasAnyAncestor(isDialog()) } + matchers)
            .firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } ?: matchers.last()

    /** Draws the front window (and any open dialog over it) to shots/<name>.png. */
    private fun shot(name: String) {
        val legacyWindow = legacyActivity()?.window?.decorView
        val front = legacyWindow ?: mainActivity?.window?.decorView ?: return
        if (front.width == 0) return
        val bmp = Bitmap.createBitmap(front.width, front.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        when {
            legacyWindow != null -> front.draw(canvas)
            atHome -> { // the launcher stands in front of the kiosk app
                canvas.drawColor(0xFF263238.toInt())
                canvas.drawText("Home screen (kiosk app in the background)", 40f, 80f, Paint().apply { color = 0xFFFFFFFF.toInt(); textSize = 28f })
            }
            else -> {
                front.draw(canvas)
                ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
                    val v = d.window?.decorView ?: return@forEach
                    canvas.drawColor(0x66000000)
                    canvas.save()
                    canvas.translate((front.width - v.width) / 2f, (front.height - v.height) / 2f)
                    v.draw(canvas)
                    canvas.restore()
                }
            }
        }
        File(shots, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The run's folder (screenshots, commands, the sdcard): `-Drun.dir`, else target/run. */
private fun runDir() = File(System.getProperty("run.dir", "target/run")).canonicalFile

/**
 * The device's provisioning, done before the app's own start-up code runs (Application.onCreate,
 * which VendingApplication calls first): external storage mounted at <run dir>/sdcard, emptied as on
 * a new device, and the storage permissions granted, so MachineInfoLogger and CrashLogger write their files.
 */
@Implements(Application::class)
class ProvisionedDevice : ShadowApplication() {
    @Implementation
    protected fun onCreate() {
        val sdcard = File(runDir(), "sdcard")
        sdcard.deleteRecursively()
        sdcard.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
    }
}

/**
 * Pins a dialog's window width, once laid out, to the width it was given. A window of
 * WRAP_CONTENT width is measured first at the platform's preferred dialog width (320 dp), then
 * wider: each traversal lays a dialog's text field out anew, and under Robolectric, which does not
 * draw to settle Compose's pending relayout, Compose's idling then never ends (robolectric issue
 * 8460). With the width pinned, every later traversal measures once, at the same width.
 */
@Implements(Dialog::class)
class PinnedDialogWidth : ShadowDialog() {
    @RealObject private lateinit var dialog: Dialog

    @Implementation
    override fun show() {
        super.show()
        val window = dialog.window ?: return
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val width = window.decorView.width
            // Once pinned, the dialog keeps this width even when its content later grows, whereas
            // on a device a WRAP_CONTENT dialog would widen.
            if (window.attributes.width == ViewGroup.LayoutParams.WRAP_CONTENT && width > 0) window.setLayout(width, window.attributes.height)
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(KioskRunner::class.java)
    result.failures.forEach { println("FAILURE: ${it.trace}") }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
