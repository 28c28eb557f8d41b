/*
 * Runs the main vending screen from one MainUiState flow, which public actions and background
 * collectors change through copy-based updates. On creation it starts collectors for the payment
 * coordinator's shipping state and payment session, for PaymentDiagBus, for the MQTT refresh
 * notifier and for ShowErrorsBus. It then loads products from the local cache and runs an initial
 * sync only when the cache is empty. Admin actions call the MQTT coordinator, the payment
 * coordinator or the raw MDB monitor and put the reply text into debugAdminMessage. A Purchase Lab
 * toolset checks slot and amount input, starts or cancels card payments, and keeps a capped event
 * log plus signature counts taken from diagnostic lines.
 */
package com.ixvivo.presentation.viewmodel

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvivo.MachineInfoLogger
import com.ixvivo.MqttRefreshNotifier
import com.ixvivo.PaymentDiagBus
import com.ixvivo.ShowErrorsBus
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.model.ShippingState
import com.ixvivo.domain.service.MqttCoordinator
import com.ixvivo.domain.service.PaymentCoordinator
import com.ixvivo.domain.usecase.product.GetCachedProductsUseCase
import com.ixvivo.domain.usecase.product.PerformInitialSyncUseCase
import com.ixvivo.hardware.mdb.RawMdbMonitor
import com.ixvivo.presentation.state.MainUiState
import java.util.Locale
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Hilt-injected view model. The two product use cases are called like functions, and the two
 * coordinators supply both the flows observed in init and the commands sent by admin and Purchase
 * Lab actions.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val getCachedProductsUseCase: GetCachedProductsUseCase,
    private val performInitialSyncUseCase: PerformInitialSyncUseCase,
    private val mqttCoordinator: MqttCoordinator,
    private val paymentCoordinator: PaymentCoordinator
) : ViewModel() {

    /**
     * This is the only writer of screen state. Every change goes through update, which reapplies
     * the copy lambda if another coroutine changed the value in the meantime, so collectors on
     * Main and loads on IO do not lose each other's fields.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Counts how often each derived diagnostic signature was seen. It only grows until
     * clearPurchaseLab empties it, and the UI gets just the ten largest counts.
     */
    private val purchaseLabSignatureCounts = mutableMapOf<String, Int>()

    init {
        // Observe shipping state from the shared payment coordinator.
        observeShippingState()
        // Mirrors the payment session into the payment lock fields, while the diagnostics
        // collector feeds the Purchase Lab log.
        observePaymentSession()
        observePaymentDiagnostics()
        
        // Observe MQTT refresh trigger for admin-initiated product reloads
        observeMqttRefresh()

        // Reflect error/status broadcasts from ShowErrorsBus into MainUiState.
        observeShowErrorsRequests()
        
        // Initial product load
        refreshProducts(isRefresh = false)
    }
    
    /**
     * Refresh products from the local database.
     * @param isRefresh If true, shows "Refreshing..." message instead of "Loading..."
     */
    fun refreshProducts(isRefresh: Boolean) {
        // Runs on IO because the use cases are called directly here; updating the state from this
        // thread is fine because MutableStateFlow is thread-safe.
        viewModelScope.launch(Dispatchers.IO) {
            // Only the initial load records a start time. A null here makes
            // ensureMinLoadingDuration return at once, so a refresh is never held back.
            val loadingStartTime = if (!isRefresh) SystemClock.elapsedRealtime() else null
            // Show appropriate loading message
            if (isRefresh) {
                _uiState.update { it.copy(isLoading = true, loadingMessage = "Refreshing product data...") }
            } else {
                _uiState.update { it.copy(isLoading = true, loadingMessage = "Loading product database...") }
            }
            
            try {
                // A refresh never syncs. It just re-reads the cache and always clears isLoading,
                // even when the result is empty.
                if (isRefresh) {
                    // Just reload from cache
                    val products = getCachedProductsUseCase()
                    Log.d("MainViewModel", "Loaded ${products.size} refreshed products from database")
                    
                    _uiState.update { 
                        it.copy(
                            products = products,
                            isLoading = false,
                            loadingMessage = if (products.isNotEmpty()) "Product data refreshed" else "No products found after refresh"
                        )
                    }
                } else {
                    // Initial load: Try cached products first, then sync if needed
                    val cachedProducts = getCachedProductsUseCase()
                    Log.d("MainViewModel", "Loaded ${cachedProducts.size} cached products")
                    
                    // A sync is tried only when the cache is empty. A non-empty cache is used as
                    // it is, and no remote sync runs during this load.
                    if (cachedProducts.isEmpty()) {
                        Log.w("MainViewModel", "Cached products empty before initial sync")
                        _uiState.update { it.copy(loadingMessage = "Syncing with remote server...") }
                    
                        // If sync fails it will use the cached data we obtained above.
                        val syncSuccess = performInitialSyncUseCase()
                        // On success the cache is read a second time, because the sync result is
                        // only a Boolean and carries no products.
                        if (syncSuccess) {
                            _uiState.update { it.copy(loadingMessage = "Finalizing product data...") }
                            // Now reload cached products after sync
                            val products = getCachedProductsUseCase()
                            
                            ensureMinLoadingDuration(loadingStartTime)
                            _uiState.update { it.copy(
                                products = products,
                                isLoading = false,
                                syncComplete = true,
                                loadingMessage = "System ready"
                            ) }
                        } else {
                            // Sync failed, but we still have the cached data we read earlier
                            Log.w("MainViewModel", "Sync failed, using cached data")
                            ensureMinLoadingDuration(loadingStartTime)
                            // This branch is reached only from the empty-cache case, so
                            // cachedProducts is always empty here. The screen therefore stays
                            // loading, syncComplete is false and the contact-support message
                            // shows.
                            _uiState.update { it.copy(
                                products = cachedProducts,
                                isLoading = cachedProducts.isEmpty(),
                                syncComplete = cachedProducts.isNotEmpty(),
                                loadingMessage = if (cachedProducts.isNotEmpty()) "Using cached data - system ready" else "No products available - contact support"
                            ) }
                        }
                    } else {
                        // Cached products already available
                        ensureMinLoadingDuration(loadingStartTime)
                        _uiState.update { it.copy(
                            products = cachedProducts,
                            isLoading = false,
                            syncComplete = true,
                            loadingMessage = "Using cached data - system ready"
                        ) }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the use cases lands here. isLoading is left true so the
                // loading screen stays up with the error text, and after a failed initial load it
                // still waits out the minimum duration first.
                Log.e("MainViewModel", "Critical error during initialization: ${e.message}", e)
                ensureMinLoadingDuration(loadingStartTime)
                _uiState.update { it.copy(isLoading = true, loadingMessage = "System error - contact support") }
            }
        }
    }

    // Keeps the initial loading screen up for at least 10 seconds.
    private suspend fun ensureMinLoadingDuration(startTimeMs: Long?) {
        // Pads the startup screen to 10,000 ms in total, measured on elapsedRealtime, which
        // ignores wall-clock changes. For example, a start 3,200 ms ago gives remainingMs 6,800
        // and a delay that long, while a load that took 12,000 ms gives -2,000 and no delay.
        if (startTimeMs == null) return
        val elapsedMs = SystemClock.elapsedRealtime() - startTimeMs
        val remainingMs = 10_000L - elapsedMs
        if (remainingMs > 0) {
            delay(remainingMs)
        }
    }

    /**
     * Nulls the support error. It stays null until a shipping failure or a ShowErrorsBus request
     * sets it again.
     */
    fun dismissSupportDialog() {
        _uiState.update { it.copy(supportErrorMessage = null) }
    }

    /**
     * Each of the MQTT admin actions runs its coordinator call on IO and puts the returned summary
     * text into debugAdminMessage, replacing any earlier message.
     */
    fun runMqttStatusCheck() {
        viewModelScope.launch(Dispatchers.IO) {
            val summary = mqttCoordinator.getStatusSummary()
            _uiState.update { it.copy(debugAdminMessage = summary) }
        }
    }

    fun runMqttReconnect() {
        viewModelScope.launch(Dispatchers.IO) {
            val summary = mqttCoordinator.forceReconnectAndReport()
            _uiState.update { it.copy(debugAdminMessage = summary) }
        }
    }

    /**
     * A null url is passed unchanged to startAppUpdate.
     */
    fun runAppUpdateFromAdmin(url: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = mqttCoordinator.startAppUpdate(url)
            _uiState.update { it.copy(debugAdminMessage = msg) }
        }
    }

    fun clearDebugAdminMessage() {
        _uiState.update { it.copy(debugAdminMessage = null) }
    }

    /**
     * Called synchronously on the caller's thread rather than in a coroutine; the coordinator's
     * returned text becomes debugAdminMessage.
     */
    fun setPaymentTestingMode(enabled: Boolean) {
        val message = paymentCoordinator.setPaymentTestingMode(enabled)
        _uiState.update { it.copy(debugAdminMessage = message) }
    }

    /**
     * Sends a payment status probe through the raw MDB monitor and reports the reply both as hex
     * and as the OPTSTA value parsed from it. A thrown exception ends the coroutine with a failure
     * message instead.
     */
    fun runCancelProbe() {
        viewModelScope.launch(Dispatchers.IO) {
            val resp = try {
                RawMdbMonitor.sendPaymentStatusProbe(1000L)
            } catch (e: Exception) {
                _uiState.update { it.copy(debugAdminMessage = "Cancel probe failed: ${e.message}") }
                return@launch
            }
            // Each byte prints as two uppercase hex digits separated by spaces, so bytes 0x7B and
            // 0x0A give "7B 0A". A null reply gives "none" and also skips OPTSTA parsing, so
            // optSta shows null.
            val hex = resp?.joinToString(" ") { b -> String.format("%02X", b) } ?: "none"
            val opt = resp?.let { extractOptStaFromResponse(it) }
            val optText = opt?.toString() ?: "null"
            val reply = "Cancel probe result: optSta=$optText resp=$hex"
            // The same text is logged to MachineInfoLogger under the Debug tag as well as shown on
            // screen.
            MachineInfoLogger.log("Debug", reply)
            _uiState.update { it.copy(debugAdminMessage = reply) }
        }
    }

    fun setPurchaseLabSlotInput(value: String) {
        // Keeps only digits, at most two of them, so "a7b89" becomes "78". The 1..60 range check
        // happens later, in startPurchaseLabPayment.
        val numeric = value.filter { it.isDigit() }.take(2)
        _uiState.update { it.copy(purchaseLabSlotInput = numeric) }
    }

    fun setPurchaseLabAmountInput(value: String) {
        // Keeps digits and dots, then folds everything after the first dot into at most two
        // decimals. For example, "a1.2.345" is cleaned to "1.2.345", split into 1, 2 and 345, and
        // the joined fraction "2345" is cut to "23", giving "1.23".
        val cleaned = value.filter { it.isDigit() || it == '.' }
        val sanitized = when {
            cleaned.split(".").size > 1 -> {
                val parts = cleaned.split(".")
                "${parts.first()}.${parts.drop(1).joinToString("").take(2)}"
            }
            else -> cleaned
        }
        // The eight-character cap applies after the decimal trimming, so "123456789.5" ends up as
        // "12345678".
        _uiState.update { it.copy(purchaseLabAmountInput = sanitized.take(8)) }
    }

    /**
     * Clears the signature counts and the visible event list together, so the top-signature list
     * never shows counts for events that are no longer listed.
     */
    fun clearPurchaseLab() {
        purchaseLabSignatureCounts.clear()
        _uiState.update {
            it.copy(
                purchaseLabSummary = "Purchase Lab cleared",
                purchaseLabEvents = emptyList(),
                purchaseLabTopSignatures = emptyList()
            )
        }
    }

    /**
     * Each suite logs a start event, sets a summary and starts a payment. Suites 1 and 4 first
     * write 1.56 into the amount input, which startPurchaseLabPayment then reads back from the
     * state, so that update must come first. An unknown suiteId does nothing.
     */
    fun runPurchaseLabSuite(suiteId: String) {
        when (suiteId) {
            "suite1" -> {
                appendPurchaseLabEvent("LAB_SUITE baseline_sale start")
                _uiState.update {
                    it.copy(
                        purchaseLabAmountInput = "1.56",
                        purchaseLabSummary = "Suite 1 (baseline sale, amount 1.56): expects RAW_SUCCESS -> VEND_TRIGGER -> VEND_SUCCESS -> PRODUCT_TAKEN"
                    )
                }
                startPurchaseLabPayment()
            }
            "suite2" -> {
                appendPurchaseLabEvent("LAB_SUITE cancel_flow start")
                _uiState.update {
                    it.copy(purchaseLabSummary = "Suite 2 (cancel flow): starts payment then sends cancel after 3.5s")
                }
                startPurchaseLabPayment()
                // The cancel is scheduled 3,500 ms after the suite starts, whatever stage the
                // payment has reached. It belongs to viewModelScope, so only clearing the view
                // model stops it.
                viewModelScope.launch {
                    delay(3500)
                    appendPurchaseLabEvent("LAB_ACTION cancel_after_3500ms")
                    paymentCoordinator.cancelCardPayment()
                }
            }
            "suite3" -> {
                appendPurchaseLabEvent("LAB_SUITE timeout_observer start")
                _uiState.update {
                    it.copy(purchaseLabSummary = "Suite 3 (timeout observer): starts payment and inspects POLL_* / timeout/failure behavior")
                }
                startPurchaseLabPayment()
            }
            "suite4" -> {
                appendPurchaseLabEvent("LAB_SUITE amount_probe_1_56 start")
                _uiState.update {
                    it.copy(
                        purchaseLabAmountInput = "1.56",
                        purchaseLabSummary = "Suite 4 (amount probe): forces amount=1.56 and observes RAW_SUCCESS amount fields"
                    )
                }
                startPurchaseLabPayment()
            }
            "suite5" -> {
                appendPurchaseLabEvent("LAB_SUITE cancel_flow_no_probe start")
                _uiState.update {
                    it.copy(purchaseLabSummary = "Suite 5 (cancel flow v2): starts payment then sends cancel after 3.5s with no cancel probing")
                }
                startPurchaseLabPayment()
                // Same timing as suite 2, but it uses the coordinator's no-probe cancel.
                viewModelScope.launch {
                    delay(3500)
                    appendPurchaseLabEvent("LAB_ACTION cancel_after_3500ms_no_probe")
                    paymentCoordinator.cancelCardPaymentNoProbe()
                }
            }
        }
    }

    /**
     * Checks the current input snapshot, then requests a card payment. Invalid input only changes
     * the summary and requests nothing.
     */
    fun startPurchaseLabPayment() {
        val state = _uiState.value
        // toIntOrNull fails on empty input. The range check rejects 0 and 61..99, which the
        // two-digit input filter still allows.
        val slot = state.purchaseLabSlotInput.toIntOrNull()
        if (slot == null || slot !in 1..60) {
            _uiState.update { it.copy(purchaseLabSummary = "Invalid slot. Use 1..60") }
            return
        }
        // normalizeAmount turns the input into a two-decimal string, for example "4.5" into
        // "4.50", and rejects zero, negative and unparsable text.
        val amount = normalizeAmount(state.purchaseLabAmountInput)
        if (amount == null) {
            _uiState.update { it.copy(purchaseLabSummary = "Invalid amount. Example: 4.50") }
            return
        }
        // A loaded product whose id equals the slot number is reused. Otherwise a synthetic one is
        // built with the slot as id, a Lab Slot name and the normalized amount. Either way, the
        // lab amount is passed to requestCardPayment as a separate argument.
        val existingProduct = state.products.firstOrNull { it.id == slot.toLong() }
        val product = existingProduct ?: Product(
            slot.toLong(),
            "Lab Slot $slot",
            amount,
            "Synthetic debug product",
            "",
            1,
            1
        )
        appendPurchaseLabEvent("LAB_ACTION start_payment slot=$slot amount=$amount product=${product.name}")
        _uiState.update { it.copy(purchaseLabSummary = "Payment requested: slot=$slot amount=$amount") }
        paymentCoordinator.requestCardPayment(product, amount)
    }

    /**
     * Logs the action and asks the coordinator to cancel; nothing here checks that a payment is
     * running.
     */
    fun cancelPurchaseLabPayment() {
        appendPurchaseLabEvent("LAB_ACTION cancel_payment")
        _uiState.update { it.copy(purchaseLabSummary = "Cancel requested for active payment") }
        paymentCoordinator.cancelCardPayment()
    }

    /**
     * Same as cancelPurchaseLabPayment, but through the coordinator's no-probe cancel path.
     */
    fun cancelPurchaseLabPaymentNoProbe() {
        appendPurchaseLabEvent("LAB_ACTION cancel_payment_no_probe")
        _uiState.update { it.copy(purchaseLabSummary = "Cancel requested for active payment (no probe)") }
        paymentCoordinator.cancelCardPaymentNoProbe()
    }

    /**
     * The coordinator's reply is shown in both the admin message and the lab summary. The reason
     * string passed in names this dialog as the caller.
     */
    fun forceClearPaymentLockForTesting() {
        val message = paymentCoordinator.forceClearPaymentLock("payment testing dialog")
        appendPurchaseLabEvent("LAB_ACTION clear_payment_lock")
        _uiState.update {
            it.copy(
                debugAdminMessage = message,
                purchaseLabSummary = message
            )
        }
    }

    // Helper: attempt to extract OPTSTA from a raw JSON-like response bytes
    private fun extractOptStaFromResponse(resp: ByteArray): Int? {
        // Decodes the reply as UTF-8 and parses only the span from the first '{' to the last '}',
        // so bytes around the JSON are ignored; text xx{"OPTSTA":2}yy yields 2. No braces, bad
        // JSON or any other exception gives null, while an OPTSTA that is present but not numeric
        // becomes 0 because optInt falls back to 0.
        try {
            val s = String(resp, Charsets.UTF_8)
            val start = s.indexOf('{')
            val end = s.lastIndexOf('}')
            if (start >= 0 && end > start) {
                val body = s.substring(start, end + 1)
                val json = JSONObject(body)
                // A reply without OPTSTA reads as null, like the coordinator's probe, not as 0
                // (ready).
                return if (json.has("OPTSTA")) json.optInt("OPTSTA") else null
            }
        } catch (_: Exception) {
            // ignore
        }
        return null
    }

    /**
     * Maps each shipping state to a status sent to ShowErrorsBus and to the UI's vending,
     * take-product and support fields. Every branch here sets supportMachineStatus, and
     * vendingProduct and takeProduct are never left set together.
     */
    private fun observeShippingState() {
        viewModelScope.launch {
            paymentCoordinator.shippingState.collect { shipping ->
                Log.d("MainViewModel", "Shipping state changed: $shipping")
                MachineInfoLogger.log("MainViewModel", "SHIPPING STATE CHANGE: $shipping")
                appendPurchaseLabEvent("SHIPPING_STATE $shipping")
                when (shipping) {
                    is ShippingState.VendingProduct -> {
                        ShowErrorsBus.updateStatus(
                            machineStatus = "Dispensing product",
                            errorDescription = null
                        )
                        _uiState.update {
                            it.copy(
                                vendingProduct = shipping.product,
                                takeProduct = null,
                                supportMachineStatus = "Dispensing product"
                            )
                        }
                    }
                    is ShippingState.TakeProduct -> {
                        ShowErrorsBus.updateStatus(
                            machineStatus = "Please take your product",
                            errorDescription = null
                        )
                        _uiState.update {
                            it.copy(
                                takeProduct = shipping.product,
                                vendingProduct = null,
                                supportMachineStatus = "Please take your product"
                            )
                        }
                    }
                    is ShippingState.Failed -> {
                        // Only the failure branch sets supportErrorMessage from the shipping
                        // state. It stays set until dismissSupportDialog, an Idle state or a
                        // ShowErrorsBus request replaces it.
                        ShowErrorsBus.updateStatus(
                            machineStatus = "Error",
                            errorDescription = shipping.error
                        )
                        _uiState.update {
                            it.copy(
                                supportErrorMessage = shipping.error,
                                takeProduct = null,
                                vendingProduct = null,
                                supportMachineStatus = "Error"
                            )
                        }
                    }
                    is ShippingState.Idle -> {
                        ShowErrorsBus.updateStatus(
                            machineStatus = "Normal",
                            errorDescription = null
                        )
                        _uiState.update {
                            it.copy(
                                takeProduct = null,
                                vendingProduct = null,
                                supportErrorMessage = null,
                                supportMachineStatus = "Normal"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every diagnostic line from PaymentDiagBus goes to appendPaymentDiagEvent, which both logs
     * the line and counts its signature.
     */
    private fun observePaymentDiagnostics() {
        viewModelScope.launch {
            PaymentDiagBus.events.collect { line ->
                appendPaymentDiagEvent(line)
            }
        }
    }

    /**
     * Copies each session's state, lock flag, status message and product name into the UI, then
     * sets the machine status on ShowErrorsBus for the locked and idle cases. Other payment states
     * leave the status alone.
     */
    private fun observePaymentSession() {
        viewModelScope.launch {
            paymentCoordinator.paymentSession.collect { session ->
                _uiState.update {
                    it.copy(
                        paymentState = session.state,
                        paymentSelectionLocked = session.selectionLocked,
                        paymentLockMessage = session.statusMessage,
                        paymentLockProductName = session.product?.name
                    )
                }
                when (session.state) {
                    PaymentState.TERMINAL_LOCKED -> {
                        ShowErrorsBus.updateStatus(
                            machineStatus = "Payment terminal busy",
                            errorDescription = session.statusMessage
                                ?: "Waiting for previous payment session to close"
                        )
                    }
                    // On IDLE the status is reset to Normal only while no product is vending or
                    // waiting to be taken, so a session that ends mid-dispense does not overwrite
                    // the shipping status.
                    PaymentState.IDLE -> {
                        if (_uiState.value.takeProduct == null && _uiState.value.vendingProduct == null) {
                            ShowErrorsBus.updateStatus(
                                machineStatus = "Normal",
                                errorDescription = null
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Updates both the raw line list and the counts. The list keeps the last 240 entries, shared
     * with lab events. The counts keep every signature ever seen, and only the top ten reach the
     * UI, ordered by count with ties in first-seen order.
     */
    internal fun appendPaymentDiagEvent(rawLine: String) {
        val signature = deriveSignature(rawLine)
        purchaseLabSignatureCounts[signature] = (purchaseLabSignatureCounts[signature] ?: 0) + 1
        val collapsed = purchaseLabSignatureCounts.entries
            .sortedByDescending { it.value }
            .take(10)
            .map { "${it.key} x${it.value}" }

        _uiState.update {
            it.copy(
                purchaseLabEvents = (it.purchaseLabEvents + rawLine).takeLast(PURCHASE_LAB_MAX_EVENTS),
                purchaseLabTopSignatures = collapsed
            )
        }
    }

    internal fun appendPurchaseLabEvent(message: String) {
        // Lab entries are prefixed with LAB and the wall-clock milliseconds, so they can be told
        // apart from raw diagnostic lines in the same list.
        val entry = "LAB ${System.currentTimeMillis()} $message"
        _uiState.update {
            it.copy(purchaseLabEvents = (it.purchaseLabEvents + entry).takeLast(PURCHASE_LAB_MAX_EVENTS))
        }
    }

    // Reduces a PAYMENT_DIAG line to an event signature used for the collapsed counts.
    private fun deriveSignature(line: String): String {
        // Takes the second word after the PAYMENT_DIAG marker, so "PAYMENT_DIAG 17 POLL_TICK
        // optsta=2" gives POLL_TICK and the signature "POLL_TICK(optsta=2)". Without the marker
        // the whole line is used, and a line with no space gives a blank token, which becomes
        // UNKNOWN.
        val token = line.substringAfter("PAYMENT_DIAG ").substringAfter(" ", "").substringBefore(" ")
        val event = token.ifBlank { "UNKNOWN" }
        // Some events are split by one field, so that, for example, successful and failed request
        // results are counted apart. A missing field shows as na, unknown or missing instead of
        // dropping the event.
        return when (event) {
            "POLL_OPTSTA_PENDING", "POLL_OPTSTA_FAILURE", "POLL_TICK" -> {
                val opt = Regex("optsta=([0-9-]+)").find(line)?.groupValues?.get(1) ?: "na"
                "$event(optsta=$opt)"
            }
            "RAW_SUCCESS_AMOUNT_OBSERVED" -> {
                val match = Regex("match=(true|false)").find(line)?.groupValues?.get(1) ?: "unknown"
                "RAW_SUCCESS_AMOUNT(match=$match)"
            }
            "REQUEST_RESULT" -> {
                val success = Regex("success=(true|false)").find(line)?.groupValues?.get(1) ?: "unknown"
                "$event(success=$success)"
            }
            "RAW_SUCCESS_AMOUNT_MISSING" -> "RAW_SUCCESS_AMOUNT(missing)"
            "RAW_SUCCESS", "RAW_FAILURE" -> {
                // These patterns accept a key in plain quotes or in backslash-escaped quotes, so
                // JSON embedded as an escaped string inside the line still matches. AMOUNT may be
                // quoted or bare and may have decimals, so AMOUNT:"1.56" gives 1.56.
                val card = Regex("(?:\\\\\"|\\\")CARD(?:\\\\\"|\\\"):(\\d+)").find(line)?.groupValues?.get(1) ?: "na"
                val cpay = Regex("(?:\\\\\"|\\\")CPAY(?:\\\\\"|\\\"):(\\d+)").find(line)?.groupValues?.get(1) ?: "na"
                val amount = Regex("(?:\\\\\"|\\\")AMOUNT(?:\\\\\"|\\\"):(?:\\\\\"|\\\")?([0-9]+(?:\\.[0-9]+)?)").find(line)?.groupValues?.get(1) ?: "na"
                "$event(card=$card,cpay=$cpay,amount=$amount)"
            }
            else -> event
        }
    }

    private fun normalizeAmount(value: String): String? {
        // Formats with Locale.US so the result always uses a dot as the decimal separator,
        // whatever the device locale. For example "4.5" gives "4.50", while "0", "-1" or "." give
        // null.
        val parsed = value.trim().toDoubleOrNull() ?: return null
        if (parsed <= 0.0) return null
        return String.format(Locale.US, "%.2f", parsed)
    }

    private companion object {
        /**
         * Caps purchaseLabEvents, which holds both lab actions and raw diagnostic lines.
         */
        const val PURCHASE_LAB_MAX_EVENTS = 240
    }

    private fun observeMqttRefresh() {
        viewModelScope.launch {
            // Each MQTT refresh signal starts its own cache reload through
            // refreshProducts(isRefresh = true), with no minimum delay and no sync. Each reload
            // runs in a new coroutine, so overlapping signals run at the same time.
            MqttRefreshNotifier.refreshFlow.collect {
                Log.i("MainViewModel", "MQTT database refresh triggered - reloading products")
                refreshProducts(isRefresh = true)
            }
        }
    }

    private fun observeShowErrorsRequests() {
        viewModelScope.launch {
            // Every request overwrites both support fields. A request without an error description
            // sets the text "No active error" instead of null, so supportErrorMessage is non-null
            // after any request.
            ShowErrorsBus.requests.collect { req ->
                _uiState.update {
                    it.copy(
                        supportErrorMessage = req.errorDescription ?: "No active error",
                        supportMachineStatus = req.machineStatus
                    )
                }
            }
        }
    }

}
