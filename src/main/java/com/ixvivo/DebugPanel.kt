package com.ixvivo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvivo.config.AppColors
import com.ixvivo.presentation.viewmodel.MainViewModel
import com.ixvivo.presentation.viewmodel.PaymentViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** h in 0..360, s and v in 0..1. */
internal fun hsvToColor(hue: Float, saturation: Float, value: Float): Color =
    Color.hsv(hue.coerceIn(0f, 360f), saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))

/** A blank query matches every line; otherwise every word of it must appear, ignoring case. */
internal fun matchesLogQuery(line: String, query: String): Boolean =
    query.split(' ').filter(NonBlankFilter).all { line.contains(it, ignoreCase = true) }

internal fun dirSize(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

internal fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.2f GB".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/** The hidden maintenance panel: one scrolling page that joins every debug piece of the app. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DebugPanel(mainViewModel: MainViewModel, paymentViewModel: PaymentViewModel, display: DisplaySettings, onClose: () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    val uiState = mainViewModel.uiState.collectAsState().value
    val scope = rememberCoroutineScope()
    val slotState = remember { SlotControlStore.observe(appContext) }.collectAsState(SlotControlStore.read(appContext)).value
    val themeEntries = remember {
        listOf(
            ThemeColorEntry("Slot blue", ThemeSlotBlueGetter, ThemeSlotBlueSetter),
            ThemeColorEntry("Disabled gray", ThemeDisabledGrayGetter, ThemeDisabledGraySetter),
            ThemeColorEntry("Inactive dot", ThemeInactiveDotGetter, ThemeInactiveDotSetter),
            ThemeColorEntry("Soft blue", ThemeSoftBlueGetter, ThemeSoftBlueSetter),
            ThemeColorEntry("Out of stock", ThemeOutOfStockGrayGetter, ThemeOutOfStockGraySetter),
            ThemeColorEntry("Out of order", ThemeOutOfOrderRedGetter, ThemeOutOfOrderRedSetter),
            ThemeColorEntry("Background", ThemeMainBackgroundGetter, ThemeMainBackgroundSetter),
        )
    }
    val selectedThemeIndex = remember { mutableStateOf(0) }
    val hue = remember { mutableStateOf(0f) }
    val saturation = remember { mutableStateOf(0f) }
    val value = remember { mutableStateOf(0f) }
    LaunchedEffect(selectedThemeIndex.value) {
        val hsv = FloatArray(3)
        val c = themeEntries[selectedThemeIndex.value].get()
        android.graphics.Color.RGBToHSV((c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt(), hsv)
        hue.value = hsv[0]; saturation.value = hsv[1]; value.value = hsv[2]
    }
    val searchQuery = remember { mutableStateOf("") }
    val logText = remember { mutableStateOf(recentLogs()) }
    val systemLogText = remember { mutableStateOf("") }
    val startupLogText = remember { mutableStateOf("") }
    val salesText = remember { mutableStateOf("") }
    val statsText = remember { mutableStateOf("") }
    val lastCpuSampleAt = remember { mutableStateOf<Long?>(null) }
    val lastCpuSampleTimeByWall = remember { mutableStateOf<Long?>(null) }
    val offMain: (() -> Unit) -> Unit = { work -> scope.launch { withContext(Dispatchers.IO) { work() } } }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(16.dp), color = Color.White) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Debug panel", fontSize = 24.sp, fontFamily = poppins)
                    Button(onClick = onClose) { Text("Close panel") }
                }

                Section("Display")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Toggle(display.hwAccelEnabled) { HwStatusLabel(display.hwAccelEnabled.value)(this) }
                    Toggle(display.showFps) { FpsStatusLabel(display.showFps.value)(this) }
                    Toggle(display.hideImages) { ImagesHiddenLabel(display.hideImages.value)(this) }
                    Toggle(display.hideText) { TextStatusLabel(display.hideText.value)(this) }
                    Toggle(display.hideOutOfStockOverlay) { OutOfStockStatusLabel(display.hideOutOfStockOverlay.value)(this) }
                    Toggle(display.limitItems) { LimitStatusLabel(display.limitItems.value)(this) }
                    Toggle(display.disableSpacing) { SpacingStatusLabel(display.disableSpacing.value)(this) }
                    Toggle(display.flatCards) { CardsStyleLabel(display.flatCards.value)(this) }
                    Toggle(display.overlaysHidden) { OverlaysHiddenLabel(display.overlaysHidden.value)(this) }
                }
                val setDecode: (Int) -> Unit = { display.imageDecodeSize.value = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Decode ${display.imageDecodeSize.value}px")
                    Button(onClick = DecodeSize64Action(setDecode)) { Text("64") }
                    Button(onClick = DecodeSize128Action(setDecode)) { Text("128") }
                    Button(onClick = DecodeSize256Action(setDecode)) { Text("256") }
                    Button(onClick = DecodeSize420Action(setDecode)) { Text("420") }
                }

                Section("Slots")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        SlotControlStore.setDisabled(appContext, !slotState.disabled, SlotControlStore.ALL_SLOTS_DISABLED_REASON_DEFAULT)
                    }) { SlotsDisabledLabel(slotState.disabled)(this) }
                    Button(onClick = {
                        SlotControlStore.setDisabled(
                            appContext, true, SlotControlStore.COMING_SOON_REASON_DEFAULT, SlotControlStore.SLOT_DISABLE_MODE_COMING_SOON,
                        )
                    }) { Text("Coming soon") }
                }

                Section("Theme colours")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    themeEntries.forEachIndexed { i, entry ->
                        Button(onClick = SelectThemeAction(i, selectedThemeIndex)) { ThemeEntryLabel(entry)(this) }
                    }
                    Button(onClick = ResetColorsAction) { Text("Reset colours") }
                }
                val entry = themeEntries[selectedThemeIndex.value]
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(entry.label)
                    Box(Modifier.size(24.dp).background(entry.get()))
                }
                Text("Hue")
                Slider(hue.value, HueChangeHandler(entry, hue = hue, saturation = saturation, value = value), valueRange = 0f..360f)
                Text("Saturation")
                Slider(saturation.value, SaturationChangeHandler(entry, saturation = saturation, hue = hue, value = value))
                Text("Value")
                Slider(value.value, ThemeHsvValueChange(entry, value = value, hue = hue, saturation = saturation))

                Section("App log")
                OutlinedTextField(searchQuery.value, LogViewerSearchChange(searchQuery), label = { Text("Search log") })
                Button(onClick = { logText.value = recentLogs() }) { Text("Reload log") }
                LogText(logText.value.lines().filter(LogLineMatcher(searchQuery.value)).joinToString("\n"))

                Section("Startup and system logs")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { scope.launch { startupLogText.value = withContext(Dispatchers.IO) { MainScreenStartupLogReader(appContext).read() } } }) { Text("Startup log") }
                    Button(onClick = { offMain { loadSystemLogcat(systemLogText) } }) { Text("Logcat") }
                    Button(onClick = { offMain { loadDropbox(systemLogText) } }) { Text("DropBox") }
                    Button(onClick = { offMain { loadTombstones(systemLogText) } }) { Text("Tombstones") }
                }
                LogText(startupLogText.value)
                LogText(systemLogText.value)

                Section("Sales and stats")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { offMain { loadSalesHistory(appContext, salesText) } }) { Text("Sales history") }
                    Button(onClick = { offMain { loadAppStats(appContext, lastCpuSampleAt, lastCpuSampleTimeByWall, statsText) } }) { Text("App stats") }
                }
                LogText(salesText.value)
                LogText(statsText.value)

                Section("Admin")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { mainViewModel.runMqttStatusCheck() }) { Text("MQTT status") }
                    Button(onClick = { mainViewModel.runMqttReconnect() }) { Text("MQTT reconnect") }
                    Button(onClick = { mainViewModel.runAppUpdateFromAdmin() }) { Text("App update") }
                    Button(onClick = { mainViewModel.setPaymentTestingMode(true) }) { Text("Payment testing on") }
                    Button(onClick = { mainViewModel.setPaymentTestingMode(false) }) { Text("Payment testing off") }
                    Button(onClick = { mainViewModel.runCancelProbe() }) { Text("Cancel probe") }
                    Button(onClick = { mainViewModel.clearDebugAdminMessage() }) { Text("Clear message") }
                }
                uiState.debugAdminMessage?.let { LogText(it) }

                Section("Purchase Lab")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(uiState.purchaseLabSlotInput, mainViewModel::setPurchaseLabSlotInput, label = { Text("Slot") })
                    OutlinedTextField(uiState.purchaseLabAmountInput, mainViewModel::setPurchaseLabAmountInput, label = { Text("Amount") })
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { mainViewModel.startPurchaseLabPayment() }) { Text("Start payment") }
                    Button(onClick = { mainViewModel.cancelPurchaseLabPayment() }) { Text("Cancel payment") }
                    Button(onClick = { mainViewModel.cancelPurchaseLabPaymentNoProbe() }) { Text("Cancel (no probe)") }
                    (1..5).forEach { n -> Button(onClick = { mainViewModel.runPurchaseLabSuite("suite$n") }) { Text("Suite $n") } }
                    Button(onClick = { mainViewModel.clearPurchaseLab() }) { Text("Clear lab") }
                    Button(onClick = { mainViewModel.forceClearPaymentLockForTesting() }) { Text("Clear payment lock") }
                }
                uiState.purchaseLabSummary?.let { Text(it) }
                LogText(uiState.purchaseLabTopSignatures.joinToString("\n"))
                LogText(uiState.purchaseLabEvents.joinToString("\n"))

                Section("Payment debug")
                Button(onClick = {
                    paymentViewModel.runPaymentDebug(1, uiState.purchaseLabSlotInput.toIntOrNull() ?: 1, uiState.purchaseLabAmountInput)
                }) { Text("Run payment debug case") }

                Section("Ad overlay")
                LogText(AdOverlayDebugStore.read().toString())
            }
        }
    }
}

@Composable
private fun Section(title: String) = Text(title, fontSize = 20.sp, fontFamily = poppins, color = AppColors.slotBlue)

@Composable
private fun Toggle(state: MutableState<Boolean>, label: @Composable RowScope.() -> Unit) =
    Button(onClick = { state.value = !state.value }, content = label)

@Composable
private fun LogText(text: String) {
    if (text.isNotBlank()) Text(text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}
