/*
 * Drives one card-payment transaction at a time through a state machine held in paymentState. A
 * request moves it from IDLE to PENDING, and success, failure or a verified cancellation ends it;
 * a cancel that cannot be confirmed escalates to TERMINAL_LOCKED, and background recovery probes
 * the terminal from there. Outcomes arrive from MdbGateway listener callbacks and from raw
 * RawMdbMonitor events, and both are filtered by state, and on success also by amount, before they
 * can finish the transaction. Results reach the UI through paymentResult and shippingState, and
 * paymentSession mirrors the fields after each change. The polling, keepalive,
 * cancel-verification, resend and recovery coroutines all share one SupervisorJob scope and are
 * started and stopped as the state moves.
 */
package com.ixvivo.data.payment

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ixvivo.MachineInfoLogger
import com.ixvivo.MachineSettingsStore
import com.ixvivo.PaymentDiagBus
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.domain.model.PaymentRequest
import com.ixvivo.domain.model.PaymentResult
import com.ixvivo.domain.model.PaymentSessionSnapshot
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.model.ShippingState
import com.ixvivo.domain.service.PaymentCoordinator
import com.ixvivo.domain.service.ShippingCoordinator
import com.ixvivo.hardware.mdb.RawMdbMonitor
import com.ixvivo.hardware.payment.MdbGateway
import com.ys.libvending.YsResultListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.math.BigDecimal
import java.math.RoundingMode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Payment coordinator that manages payment-shipping state machine
 * Handles the flow between card payment, shipping, and "take product" phases
 */
@Singleton
class PaymentCoordinatorImpl @Inject constructor(
    private val shippingCoordinator: ShippingCoordinator,
    private val mdbGateway: MdbGateway,
    @ApplicationContext private val appContext: Context,
    private val database: ProductDatabase
) : PaymentCoordinator {

    /**
     * Tuning for the probe loops, in milliseconds or counts. Cancel verification waits 1000 ms,
     * then makes up to five probes with 1000 ms between them. If every probe waits its full 1500
     * ms timeout, the coordinator locks after about 1000 + 5 × 2500 = 13,500 ms. Recovery instead
     * needs three consecutive ready probes, or soft-releases once the lock is 45 s old. Keepalive
     * fires every 120 s, but only after 30 s without user interaction.
     */
    private companion object {
        const val TAG = "PaymentCoordinator"
        const val CANCEL_PROBE_INTERVAL_MS = 1000L
        const val CANCEL_PROBE_TIMEOUT_MS = 1500L
        const val CANCEL_READY_CONFIRMATION_COUNT = 2
        const val CANCEL_VERIFICATION_MAX_ATTEMPTS = 5
        const val CANCEL_RETRY_AFTER_INVALID_ACK_MS = 350L
        const val CANCEL_SETTLE_GRACE_MS = 1000L
        const val RECOVERY_PROBE_INTERVAL_MS = 1000L
        const val RECOVERY_READY_CONFIRMATION_COUNT = 3
        const val TERMINAL_LOCK_SOFT_RELEASE_MS = 45_000L
        const val IDLE_KEEPALIVE_INTERVAL_MS = 120_000L
        const val USER_INTERACTION_SUPPRESS_KEEPALIVE_MS = 30_000L
    }

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others. cleanup
     * cancels only the children, so the scope can still launch afterwards. Launches that name no
     * dispatcher run on the main thread.
     */
    private val job: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * A SharedFlow with no replay and no buffer: emit suspends until every current subscriber
     * takes the value, and it drops the value when nobody is collecting. Because emit suspends,
     * every emission below is wrapped in scope.launch.
     */
    private val _paymentResult = MutableSharedFlow<PaymentResult>()
    override val paymentResult: SharedFlow<PaymentResult> = _paymentResult.asSharedFlow()

    /**
     * Has the same no-replay rules as paymentResult, so a screen that subscribes late does not see
     * an earlier vending, take-product or failure state.
     */
    private val _shippingState = MutableSharedFlow<ShippingState>()
    override val shippingState: SharedFlow<ShippingState> = _shippingState.asSharedFlow()

    /**
     * Set by startPayment and cleared by clearPaymentState. The getter below returns an empty
     * string while no transaction is active.
     */
    private var currentTransId: String? = null

    override fun getCurrentTransId(): String = currentTransId ?: ""

    private var currentProduct: Product? = null
    /**
     * Set by the first accepted handleShippingSuccess of a paid vend. It is reset by
     * clearPaymentState and showVendingProduct, and it blocks a second take-product transition for
     * the same vend.
     */
    private var isInTakeProductState = false
    /**
     * Each job field has a matching stop method that cancels it and sets it to null. Most start
     * methods stop the previous job first, while keepalive and cancel resend instead return early
     * if one already exists.
     */
    private var paymentStatusPollJob: Job? = null
    private var idleKeepAliveJob: Job? = null
    private var cancelResendJob: Job? = null
    private var cancelVerificationJob: Job? = null
    private var terminalRecoveryJob: Job? = null
    /**
     * Holds the amount text exactly as passed to requestCardPayment. It feeds the session
     * snapshot, the raw-success amount check and the success report sent to the terminal after
     * shipping.
     */
    private var currentAmount: String? = null // store payment amount per transaction
    private var sessionStatusMessage: String? = null
    /**
     * Holds the elapsedRealtime value taken when TERMINAL_LOCKED is entered. Recovery uses it to
     * measure lock age for the soft release, and it is 0 outside the lock.
     */
    private var terminalLockEnteredAtMs: Long = 0L
    /**
     * Marked volatile because the polling and keepalive loops read it on IO threads, while
     * setPaymentTestingMode writes it from the caller's thread.
     */
    @Volatile
    private var paymentTestingModeEnabled = false
    /**
     * A StateFlow always holds the latest snapshot, so a new collector sees the current session
     * immediately.
     */
    private val _paymentSession = MutableStateFlow(PaymentSessionSnapshot())
    override val paymentSession: StateFlow<PaymentSessionSnapshot> = _paymentSession.asStateFlow()
    /**
     * The coordinator's single source of truth. Changes go through setPaymentState, except
     * clearPaymentState, which writes IDLE directly.
     */
    private var paymentState: PaymentState = PaymentState.IDLE
    @Volatile
    private var lastUserInteractionAtMs: Long = SystemClock.elapsedRealtime()

    /**
     * Registers the raw listener before starting the monitor, so outcomes reported once the
     * monitor runs have a handler. It then starts the idle keepalive, which stays paused while
     * payment testing mode is on.
     */
    override fun initialize() {
        RawMdbMonitor.setListener(object : RawMdbMonitor.Listener {
            override fun onCardPaymentSuccess(slotNo: Int?, amount: String?, rawJson: String) {
                MachineInfoLogger.log(TAG, "Raw card pay success slot=$slotNo amount=$amount json=$rawJson")
                recordPaymentDiag("RAW_SUCCESS", slotNo, amount, rawJson)
                // Raw outcomes arrive from the MDB monitor independent of the request callback.
                // They are handed to the main thread, where the cancel and recovery checks also
                // run, and filtered by state and amount so a stale or foreign transaction cannot
                // complete this one.
                scope.launch {
                    if (shouldAcceptRawPaymentOutcome(slotNo, amount, true)) {
                        // A success that arrives while cancelling or locked is still accepted,
                        // because canCompleteActiveTransaction allows those states. The product
                        // then ships, and only the message records that a cancel had been
                        // requested.
                        val msg = when (paymentState) {
                            PaymentState.CANCELLING,
                            PaymentState.TERMINAL_LOCKED -> "Card payment completed after cancel was requested"
                            else -> "Card payment successful (raw)"
                        }
                        handlePaymentSuccess(msg)
                    }
                }
            }

            override fun onCardPaymentFailure(slotNo: Int?, amount: String?, rawJson: String) {
                MachineInfoLogger.log(TAG, "Raw card pay failure slot=$slotNo amount=$amount json=$rawJson")
                recordPaymentDiag("RAW_FAILURE", slotNo, amount, rawJson)
                scope.launch {
                    if (shouldAcceptRawPaymentOutcome(slotNo, amount, false)) {
                        // While cancelling or locked, a raw failure counts as the terminal closing
                        // the transaction, so the session ends as CANCELLED, not FAILED.
                        if (paymentState == PaymentState.CANCELLING || paymentState == PaymentState.TERMINAL_LOCKED) {
                            completeCancellation("Payment terminal reported the previous transaction closed")
                        } else {
                            handlePaymentFailure("Card payment failed (raw)")
                        }
                    }
                }
            }
        })
        // The start result is only logged; keepalive starts whatever it says.
        val result = RawMdbMonitor.start(appContext)
        MachineInfoLogger.log(TAG, result)
        startIdleKeepAlive()
    }

    /**
     * Accepts a call only in IDLE. It stores the transaction id and product and moves to PENDING,
     * the state that allows cancels and raw outcomes. It sends nothing to the terminal, and the
     * START_OK line shows whatever currentAmount holds at that moment.
     */
    override fun startPayment(transId: String, product: Product?) {
        if (paymentState != PaymentState.IDLE) {
            MachineInfoLogger.log(TAG, "Ignoring startPayment; state=$paymentState transId=$transId")
            recordPaymentDiag("START_REJECT state=$paymentState transId=$transId")
            return
        }
        currentTransId = transId
        currentProduct = product
        setPaymentState(PaymentState.PENDING, "Waiting for payment terminal confirmation")
        recordPaymentDiag("START_OK transId=$transId slot=${product?.id} amount=$currentAmount")
    }

    override fun requestCardPayment(product: Product, amount: String) {
        if (paymentState != PaymentState.IDLE) {
            MachineInfoLogger.log(TAG, "Ignoring payment request; state=$paymentState slot=${product.id} amount=$amount")
            recordPaymentDiag("REQUEST_REJECT state=$paymentState slot=${product.id} amount=$amount")
            return
        }

        // The transaction id is the current epoch time in milliseconds, as decimal text.
        val transId = System.currentTimeMillis().toString()
        // The amount is stored before startPayment so that the PENDING snapshot and the START_OK
        // diagnostic already carry it.
        currentAmount = amount
        startPayment(transId, product)
        publishPaymentSession()
        // The product id is used as the slot number. timeoutSeconds also sets the status-polling
        // deadline once the gateway answers.
        val request = PaymentRequest(
            slotNo = product.id.toInt(),
            amount = amount,
            transId = transId,
            timeoutSeconds = 60,
            cabinetIndex = 0
        )

        MachineInfoLogger.log(TAG, "Requesting card payment: slot=${request.slotNo} amount=${request.amount} transId=${request.transId}")
        recordPaymentDiag("REQUEST_SENT transId=${request.transId} slot=${request.slotNo} amount=${request.amount}")
        try {
            // Polling starts when the listener fires, whatever the result map contains. The
            // listener does not change the payment state; outcomes arrive through the raw monitor.
            mdbGateway.startCardPayment(request, object : YsResultListener() {
                override fun OnResult(result: Map<Any?, Any?>?) {
                    super.OnResult(result)
                    MachineInfoLogger.log(TAG, "Card payment start result: $result")
                    recordPaymentDiag("REQUEST_RESULT transId=${request.transId} map=$result")
                    startPaymentStatusPolling(request.timeoutSeconds)
                }
            })
        } catch (e: Exception) {
            MachineInfoLogger.log(TAG, "Card payment request failed: ${e.message}")
            recordPaymentDiag("REQUEST_ERROR transId=${request.transId} error=${e.message}")
            // A throw while sending moves the state to FAILED, sends a cancel for the transaction
            // id that was just stored, and then returns to IDLE.
            handlePaymentFailure("Payment request failed")
        }
    }

    override fun cancelCardPayment(transIdOverride: String?) {
        // The verified cancel: the ACK is followed by probes of the terminal until it reports
        // idle, or the coordinator locks.
        cancelCardPaymentInternal(transIdOverride, verifyAfterCancel = true)
    }

    override fun cancelCardPaymentNoProbe(transIdOverride: String?) {
        // The diagnostics cancel: the ACK alone decides the outcome, and no recovery probing
        // follows.
        cancelCardPaymentInternal(transIdOverride, verifyAfterCancel = false)
    }

    /**
     * Enabling stops all automatic hardware traffic, including a cancel verification or recovery
     * in progress, and leaves paymentState as it is. Disabling restarts keepalive only when the
     * state is IDLE; polling comes back with the next accepted request. Either way it returns a
     * status line for the caller.
     */
    override fun setPaymentTestingMode(enabled: Boolean): String {
        paymentTestingModeEnabled = enabled
        return if (enabled) {
            stopPaymentStatusPolling()
            stopIdleKeepAlive()
            stopCancelVerification()
            stopTerminalRecovery()
            cancelResendJob?.cancel()
            cancelResendJob = null
            recordPaymentDiag("PAYMENT_TEST_MODE enabled=true state=$paymentState")
            "Payment testing mode enabled. Automatic MDB polling paused."
        } else {
            if (paymentState == PaymentState.IDLE) {
                startIdleKeepAlive()
            }
            recordPaymentDiag("PAYMENT_TEST_MODE enabled=false state=$paymentState")
            "Payment testing mode disabled. Automatic MDB polling restored for idle mode."
        }
    }

    private fun cancelCardPaymentInternal(transIdOverride: String?, verifyAfterCancel: Boolean) {
        // The override only chooses which id is sent to the terminal. The state checks below still
        // apply to this coordinator's own transaction.
        val transId = transIdOverride ?: currentTransId
        if (transId.isNullOrBlank()) {
            MachineInfoLogger.log(TAG, "Cancel requested with no active TransId")
            recordPaymentDiag("CANCEL_REJECT reason=no_active_transid")
            return
        }
        // Checked before the PENDING test, so a repeated cancel is logged as a duplicate rather
        // than a plain rejection. A cancel after SUCCESS or FAILED is rejected.
        if (paymentState == PaymentState.CANCELLING || paymentState == PaymentState.TERMINAL_LOCKED) {
            MachineInfoLogger.log(TAG, "Ignoring duplicate cancel request; state=$paymentState transId=$transId")
            recordPaymentDiag("CANCEL_DUPLICATE state=$paymentState transId=$transId")
            return
        }
        if (paymentState != PaymentState.PENDING) {
            MachineInfoLogger.log(TAG, "Ignoring cancel request; state=$paymentState transId=$transId")
            recordPaymentDiag("CANCEL_REJECT state=$paymentState transId=$transId")
            return
        }

        // Stops polling at once instead of waiting for the loop to notice the state change on its
        // next pass.
        stopPaymentStatusPolling()
        setPaymentState(
            PaymentState.CANCELLING,
            if (verifyAfterCancel) "Cancelling payment request..." else "Cancelling payment request (no probe mode)..."
        )
        recordPaymentDiag(
            "CANCEL_REQUESTED transId=$transId slot=${currentProduct?.id} amount=${currentAmount ?: "null"}" +
                if (verifyAfterCancel) "" else " no_probe=true"
        )
        if (verifyAfterCancel) {
            // Verification starts before the cancel command is sent. Its first probe comes only
            // after the settle grace, which gives the cancel time to reach the terminal.
            startCancelVerification()
        } else {
            // No-probe diagnostics mode: do not keep probing hardware for recovery.
            stopCancelVerification()
            stopTerminalRecovery()
            cancelResendJob?.cancel()
            cancelResendJob = null
        }

        try {
            mdbGateway.cancelCardPayment(transId, object : YsResultListener() {
                override fun OnResult(result: Map<Any?, Any?>?) {
                    super.OnResult(result)
                    MachineInfoLogger.log(TAG, "Cancel pay result: $result")
                    recordPaymentDiag("CANCEL_RESULT transId=$transId map=$result")
                    // A missing, null or non-Boolean "success" value counts as a failed ACK.
                    val success = result?.get("success") as? Boolean ?: false
                    val hasTerminalReply = hasTerminalReply(result)
                    // In no-probe mode, a successful ACK ends as CANCELLED. Anything else locks
                    // without recovery, so only forceClearPaymentLock or a later raw outcome
                    // releases the machine.
                    if (!verifyAfterCancel && paymentState == PaymentState.CANCELLING) {
                        if (success) {
                            recordPaymentDiag("CANCEL_NO_PROBE_ACCEPT transId=$transId optSta=${result?.get("optSta") ?: "null"}")
                            completeCancellation("Payment cancelled (no probe verification)")
                        } else {
                            val reason = if (hasTerminalReply) {
                                "terminal_replied_invalid_ack"
                            } else {
                                "no_terminal_reply"
                            }
                            recordPaymentDiag("CANCEL_NO_PROBE_LOCKED transId=$transId reason=$reason")
                            enterTerminalLockedState(
                                "Cancel no-probe test did not receive a verifiable success ACK. Manual clear may be required.",
                                startRecovery = false
                            )
                        }
                    } else if (!success && paymentState == PaymentState.CANCELLING && !hasTerminalReply) {
                        scheduleCancelResend(transId)
                    } else if (!success && paymentState == PaymentState.CANCELLING && hasTerminalReply) {
                        recordPaymentDiag("CANCEL_RESEND_SUPPRESSED transId=$transId reason=terminal_replied")
                    }
                }
            })
        } catch (e: Exception) {
            MachineInfoLogger.log(TAG, "Cancel pay failed: ${e.message}")
            recordPaymentDiag("CANCEL_ERROR transId=$transId error=${e.message}")
            // A throw while sending is treated like an unanswered ACK in verified mode. In
            // no-probe mode it locks without recovery.
            if (verifyAfterCancel) {
                scheduleCancelResend(transId)
            } else {
                recordPaymentDiag("CANCEL_NO_PROBE_LOCKED transId=$transId reason=exception")
                enterTerminalLockedState(
                    "Cancel no-probe test failed to send cleanly. Manual clear may be required.",
                    startRecovery = false
                )
            }
        }
    }

    override fun handlePaymentSuccess(message: String) {
        // The background jobs stop before the state check, so even a rejected success ends
        // polling, verification and recovery.
        stopPaymentStatusPolling()
        stopCancelVerification()
        stopTerminalRecovery()
        if (!canCompleteActiveTransaction()) {
            Log.w(TAG, "Received payment success but payment state is $paymentState")
            recordPaymentDiag("SUCCESS_REJECT state=$paymentState reason=state_not_pending")
            return
        }
        // SUCCESS holds until a shipping callback arrives, and meanwhile new requests and cancels
        // are rejected.
        setPaymentState(PaymentState.SUCCESS, message)
        recordPaymentDiag("SUCCESS_ACCEPT transId=$currentTransId slot=${currentProduct?.id} amount=$currentAmount")
        // The UI emissions and the shipping call run in separate coroutines on different
        // dispatchers, so their relative order is not fixed.
        scope.launch {
            try {
                _paymentResult.emit(PaymentResult.Success(message))
                currentProduct?.let { product ->
                    _shippingState.emit(ShippingState.VendingProduct(product))
                }
                MachineInfoLogger.log(TAG, "Payment success result emitted to UI")
            } catch (e: Exception) {
                Log.e(TAG, "Error emitting payment success result", e)
            }
        }
        currentProduct?.let { product ->
            try {
                Log.i(TAG, "Payment successful, initiating shipping for product: ${product.name}")
                MachineInfoLogger.log(TAG, "Payment successful, initiating shipping for product: ${product.name}")
                scope.launch(Dispatchers.IO) {
                    try {
                        // Runs on IO. If it throws, handlePaymentFailure runs from that IO thread,
                        // and with the state at SUCCESS it moves to FAILED, sends a terminal
                        // cancel and clears.
                        shippingCoordinator.shipProduct(product)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error during shipping after payment success", e)
                        MachineInfoLogger.log(TAG, "Error during shipping after payment success: ${e.message}")
                        handlePaymentFailure("Shipping error: ${e.message}")
                    }
                }
                // Both messages built on the raw success path contain "Card" and pass this check.
                if (message.contains("Card", ignoreCase = true)) {
                    sendMdbPaymentCompleteNotification()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error during shipping after payment success", e)
                MachineInfoLogger.log(TAG, "Error during shipping after payment success: ${e.message}")
                handlePaymentFailure("Shipping error: ${e.message}")
            }
        } ?: run {
            // With no product the success turns into a failure, which also sends a cancel for the
            // transaction to the terminal.
            Log.e(TAG, "Payment success but no product available for shipping")
            MachineInfoLogger.log(TAG, "Payment success but no product available for shipping")
            handlePaymentFailure("No product selected")
        }
    }

    override fun handlePaymentFailure(message: String) {
        // During a cancel or lock, a failure is taken as confirmation that the terminal closed the
        // transaction.
        if (paymentState == PaymentState.CANCELLING || paymentState == PaymentState.TERMINAL_LOCKED) {
            completeCancellation("Payment terminal reported the previous transaction closed")
            return
        }
        stopPaymentStatusPolling()
        stopCancelVerification()
        stopTerminalRecovery()
        // Any other state, including IDLE or SUCCESS, passes through FAILED and is cleared to IDLE
        // before this method returns. FAILED therefore shows only briefly in the snapshot.
        setPaymentState(PaymentState.FAILED, message)
        recordPaymentDiag("PAYMENT_FAILED message=$message")
        try {
            // Must run before clearPaymentState, because it reads currentTransId.
            sendMdbCancelForCurrentPayment()
        } catch (e: Exception) {
            Log.e(TAG, "Error while sending MDB cancel after failure", e)
        }
        try {
            reEnableMdbDevices()
        } catch (e: Exception) {
            Log.e(TAG, "Error while re-enabling MDB devices after failure", e)
        }
        // The emission runs after this method returns, so subscribers receive the failure once the
        // state is already IDLE.
        scope.launch {
            try {
                _paymentResult.emit(PaymentResult.Failure(message))
                MachineInfoLogger.log(TAG, "Payment failure result emitted to UI: $message")
            } catch (e: Exception) {
                Log.e(TAG, "Error emitting payment failure result", e)
            }
        }
        clearPaymentState()
    }

    override fun handlePaymentCancelled() {
        completeCancellation("Payment cancelled safely")
    }

    /**
     * Has the same shape as the failure path: stop the jobs, publish CANCELLED, emit Cancelled,
     * then clear to IDLE. No cancel is sent to the terminal here.
     */
    private fun completeCancellation(message: String) {
        stopPaymentStatusPolling()
        stopCancelVerification()
        stopTerminalRecovery()
        setPaymentState(PaymentState.CANCELLED, message)
        recordPaymentDiag("PAYMENT_CANCELLED transId=$currentTransId")
        scope.launch {
            try {
                _paymentResult.emit(PaymentResult.Cancelled)
                MachineInfoLogger.log(TAG, "Payment cancelled result emitted to UI")
            } catch (e: Exception) {
                Log.e(TAG, "Error emitting payment cancelled result", e)
            }
        }
        try {
            reEnableMdbDevices()
        } catch (e: Exception) {
            Log.e(TAG, "Error while re-enabling MDB devices after cancellation", e)
        }
        clearPaymentState()
    }

    /**
     * Writes "success" to the latest sale record for the slot and reports the vend to the
     * terminal, at most once per paid vend. The state is not cleared here, so it stays SUCCESS
     * until handleProductTaken or handleShippingFailure.
     */
    override fun handleShippingSuccess() {
        MachineInfoLogger.log(TAG, "Shipping completed successfully - transitioning to Take Product screen")
        // Only a paid vend moves on to the take-product phase, and only once: SHIP_SUCCESS and the
        // "Please take your product" status may both report the same vend, and a vend started over
        // MQTT has no payment to complete.
        if (paymentState == PaymentState.IDLE || isInTakeProductState) return
        // Use dedicated TakeProduct state for the take-product screen
        isInTakeProductState = true
        currentProduct?.let { product ->
            try {
                // A non-numeric id throws here and is caught below. The database update and the
                // report are skipped, but the take-product state is still emitted.
                val slotId = product.id.toInt()
                database.updateLatestSaleStatusForSlot(slotId, "success", null)
                
                // Report success to payment terminal using the stored per-transaction amount
                val amountToReport = currentAmount ?: MachineSettingsStore.stripLeadingCurrency(
                    product.price
                )
                
                // The terminal's reply is only logged and changes no state.
                mdbGateway.reportCardPaymentSuccess(slotId, amountToReport, object : YsResultListener() {
                    override fun OnResult(result: Map<Any?, Any?>?) {
                        super.OnResult(result)
                        MachineInfoLogger.log(TAG, "Report card payment success result: $result")
                    }
                })
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update sale status for success", e)
            }
        }
        // currentProduct is read when the coroutine runs, so nothing is emitted if the state has
        // been cleared by then.
        scope.launch {
            currentProduct?.let { product ->
                _shippingState.emit(ShippingState.TakeProduct(product))
            }
        }
    }

    /**
     * Runs in any payment state. It records the error on the slot's latest sale, emits Failed and
     * clears the session to IDLE. The emitted error is captured by value, so clearing first does
     * not affect it.
     */
    override fun handleShippingFailure(error: String) {
        MachineInfoLogger.log(TAG, "Shipping failed: $error")
        currentProduct?.let { product ->
            try {
                val slotId = product.id.toInt()
                database.updateLatestSaleStatusForSlot(slotId, "error", error)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update sale status for error", e)
            }
        }
        scope.launch {
            // Emit ShippingState.Failed to show the support dialog
            MachineInfoLogger.log(TAG, "Shipping error detected - will show support dialog")
            _shippingState.emit(ShippingState.Failed(error))
            MachineInfoLogger.log(TAG, "ShippingState.Failed emitted successfully")
        }
        clearPaymentState()
    }

    /**
     * Clears the session whatever the current state, which ends the take-product phase and returns
     * to IDLE.
     */
    override fun handleProductTaken() {
        MachineInfoLogger.log(TAG, "Product taken by customer - transaction complete")
        scope.launch {
            // Reset to idle state
            _shippingState.emit(ShippingState.Idle)
        }
        clearPaymentState()
    }

    // Emit VendingProduct state for the given product through this coordinator
    override fun showVendingProduct(product: Product) {
        currentProduct = product
        isInTakeProductState = false
        scope.launch {
            _shippingState.emit(ShippingState.VendingProduct(product))
        }
    }

    /**
     * Returns true in every state except IDLE, including SUCCESS while shipping and
     * TERMINAL_LOCKED.
     */
    override fun isPaymentActive(): Boolean = paymentState != PaymentState.IDLE

    override fun isInTakeProductPhase(): Boolean = isInTakeProductState

    /**
     * Acts only in CANCELLING or TERMINAL_LOCKED. It clears straight to IDLE without contacting
     * the terminal or emitting a result, and returns a description for the caller.
     */
    override fun forceClearPaymentLock(reason: String): String {
        return if (paymentState == PaymentState.TERMINAL_LOCKED || paymentState == PaymentState.CANCELLING) {
            recordPaymentDiag("PAYMENT_LOCK_FORCE_CLEARED reason=$reason transId=${currentTransId ?: "null"}")
            clearPaymentState()
            "Payment lock cleared ($reason)"
        } else {
            "No payment lock active (state=$paymentState)"
        }
    }

    override fun noteUserInteraction() {
        // Restarts the 30 s window during which the idle keepalive query is skipped.
        lastUserInteractionAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * Stops verification, recovery and resend, but leaves polling and keepalive running; the
     * polling loop exits once the state is no longer PENDING, and keepalive checks for IDLE on its
     * own. Setting IDLE directly skips the state-change log line, but the snapshot is still
     * published.
     */
    private fun clearPaymentState() {
        stopCancelVerification()
        stopTerminalRecovery()
        cancelResendJob?.cancel()
        cancelResendJob = null
        currentTransId = null
        currentProduct = null
        currentAmount = null
        sessionStatusMessage = null
        terminalLockEnteredAtMs = 0L
        paymentState = PaymentState.IDLE
        isInTakeProductState = false
        publishPaymentSession()
    }

    /**
     * Checks run in this order: an accepting state, then a current product with a numeric id, then
     * the amount for successes only. The reported slot is logged but never compared. Example:
     * expected "1.50" gives 150 cents and reported "1.5" gives 150, so the outcome is accepted.
     * Reported "2.00" gives 200 and is rejected. If either amount fails to parse, the outcome is
     * accepted.
     */
    private fun shouldAcceptRawPaymentOutcome(
        slotNo: Int?,
        amount: String?,
        isSuccess: Boolean
    ): Boolean {
        if (!canAcceptRawOutcome()) {
            MachineInfoLogger.log(TAG, "Ignoring raw payment outcome; state=$paymentState")
            return false
        }

        val expectedSlot = currentProduct?.id?.toInt()
        if (expectedSlot == null) {
            MachineInfoLogger.log(TAG, "Ignoring raw payment outcome; no current product")
            return false
        }

        if (isSuccess) {
            // Always log amount observability on SUCCESS to diagnose number formatting vs expected
            val expectedCents = currentAmount?.let { parseAmountToCents(it) }
            val reportedCents = amount?.let { parseAmountToCents(it) }
            if (reportedCents == null) {
                recordPaymentDiag(
                    "RAW_SUCCESS_AMOUNT_MISSING expectedAmount=${currentAmount ?: "null"} expectedCents=${expectedCents ?: -1}"
                )
            } else {
                recordPaymentDiag(
                    "RAW_SUCCESS_AMOUNT_OBSERVED expectedAmount=${currentAmount ?: "null"} reportedAmount=${amount} expectedCents=${expectedCents ?: -1} reportedCents=${reportedCents} match=${expectedCents != null && expectedCents == reportedCents} expectedSlot=${expectedSlot} gotSlot=${slotNo ?: "null"}"
                )
            }
            // Slot is not checked; reject only if both amounts are present and different
            if (expectedCents != null && reportedCents != null && expectedCents != reportedCents) {
                MachineInfoLogger.log(TAG, "Ignoring raw payment success due to amount mismatch expectedCents=$expectedCents gotCents=$reportedCents")
                recordPaymentDiag("RAW_REJECT reason=amount_mismatch expectedCents=$expectedCents gotCents=$reportedCents")
                return false
            }
        }

        return true
    }

    /**
     * Strips "$" and commas, trims, rounds half-up to two decimals and multiplies by 100.
     * "$1,234.5" gives 123450, and "1.005" rounds to 1.01, giving 101. Anything BigDecimal cannot
     * parse, or a result outside Long range, gives null.
     */
    private fun parseAmountToCents(amount: String): Long? {
        return try {
            BigDecimal(amount.replace("$", "").replace(",", "").trim())
                .setScale(2, RoundingMode.HALF_UP)
                .multiply(BigDecimal(100))
                .longValueExact()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns true in the three states in which a transaction is open at the terminal: PENDING,
     * CANCELLING and TERMINAL_LOCKED.
     */
    private fun canAcceptRawOutcome(): Boolean {
        return paymentState == PaymentState.PENDING ||
            paymentState == PaymentState.CANCELLING ||
            paymentState == PaymentState.TERMINAL_LOCKED
    }

    /**
     * Accepts the same three states, so a success can still complete a transaction while a cancel
     * is in flight or the coordinator is locked.
     */
    private fun canCompleteActiveTransaction(): Boolean {
        return paymentState == PaymentState.PENDING ||
            paymentState == PaymentState.CANCELLING ||
            paymentState == PaymentState.TERMINAL_LOCKED
    }

    /**
     * If no message is passed, the previous status message is kept. The state and message are set,
     * logged and then published, in that order.
     */
    private fun setPaymentState(newState: PaymentState, statusMessage: String? = sessionStatusMessage) {
        paymentState = newState
        sessionStatusMessage = statusMessage
        notifyPaymentStateChanged()
        publishPaymentSession()
    }

    private fun publishPaymentSession() {
        // The snapshot copies the current fields, so callers must update them before publishing.
        _paymentSession.value = PaymentSessionSnapshot(
            state = paymentState,
            product = currentProduct,
            amount = currentAmount,
            transId = currentTransId,
            statusMessage = sessionStatusMessage
        )
    }

    /**
     * After the grace period it makes up to five probes. OPTSTA=2 on any probe completes the
     * cancel at once. Otherwise it needs two consecutive ready probes, and any probe that is not
     * ready resets the count. Example: ready, not ready, ready, ready completes on the fourth
     * attempt. If the attempts run out while still CANCELLING, the coordinator locks and starts
     * recovery.
     */
    private fun startCancelVerification() {
        stopCancelVerification()
        // The checks run on the main thread, as the UI's calls and raw outcomes do; only the
        // probe, which blocks on the serial link, runs on IO.
        cancelVerificationJob = scope.launch {
            delay(CANCEL_SETTLE_GRACE_MS)
            var confirmedReadyProbes = 0
            repeat(CANCEL_VERIFICATION_MAX_ATTEMPTS) { attempt ->
                if (paymentState != PaymentState.CANCELLING) return@launch
                val probe = withContext(Dispatchers.IO) { probeTerminalReady("CANCEL_PROBE", attempt + 1) }
                if (probe.optSta == 2) {
                    // OPTSTA=2 is treated as a completed cancel
                    recordPaymentDiag("CANCEL_ACCEPT_OPTSTA2 attempt=${attempt + 1}")
                    completeCancellation("Payment cancelled successfully")
                    return@launch
                }
                if (probe.ready) {
                    confirmedReadyProbes++
                    if (confirmedReadyProbes >= CANCEL_READY_CONFIRMATION_COUNT) {
                        completeCancellation("Payment cancelled safely")
                        return@launch
                    }
                } else {
                    confirmedReadyProbes = 0
                }
                // The wait also follows the last attempt, so the lock is entered one interval
                // after the fifth probe.
                delay(CANCEL_PROBE_INTERVAL_MS)
            }
            if (paymentState == PaymentState.CANCELLING) {
                enterTerminalLockedState(
                    "Previous payment could not be safely cancelled yet. The machine is locked until the payment terminal goes idle."
                )
            }
        }
    }

    private fun stopCancelVerification() {
        cancelVerificationJob?.cancel()
        cancelVerificationJob = null
    }

    private fun scheduleCancelResend(transId: String) {
        // At most one resend can be pending at a time. Its own result is only recorded and never
        // schedules another resend.
        if (cancelResendJob?.isActive == true) return
        cancelResendJob = scope.launch(Dispatchers.IO) {
            delay(CANCEL_RETRY_AFTER_INVALID_ACK_MS)
            // If the state left CANCELLING during the 350 ms wait, for example by locking or
            // completing, nothing is sent.
            if (paymentState != PaymentState.CANCELLING) return@launch
            recordPaymentDiag("CANCEL_RESEND transId=$transId reason=invalid_ack")
            try {
                mdbGateway.cancelCardPayment(transId, object : YsResultListener() {
                    override fun OnResult(result: Map<Any?, Any?>?) {
                        super.OnResult(result)
                        recordPaymentDiag("CANCEL_RESEND_RESULT transId=$transId map=$result")
                    }
                })
            } catch (e: Exception) {
                recordPaymentDiag("CANCEL_RESEND_ERROR transId=$transId error=${e.message}")
            }
        }
    }

    private fun hasTerminalReply(result: Map<Any?, Any?>?): Boolean {
        // A value that is present and not "none" means the terminal answered, even if the ACK was
        // not a success.
        val respHex = result?.get("respHex") as? String
        return !respHex.isNullOrBlank() && !respHex.equals("none", ignoreCase = true)
    }

    private fun enterTerminalLockedState(message: String, startRecovery: Boolean = true) {
        // Returns at once if already locked. The lock time is recorded before the state changes,
        // so recovery measures age from this point.
        if (paymentState == PaymentState.TERMINAL_LOCKED) return
        stopPaymentStatusPolling()
        stopCancelVerification()
        terminalLockEnteredAtMs = SystemClock.elapsedRealtime()
        setPaymentState(PaymentState.TERMINAL_LOCKED, message)
        recordPaymentDiag("TERMINAL_LOCKED transId=$currentTransId slot=${currentProduct?.id} amount=${currentAmount ?: "null"}")
        // The UI gets a Failure now, although the state stays locked until recovery or a manual
        // clear returns it to IDLE.
        scope.launch {
            _paymentResult.emit(PaymentResult.Failure(message))
        }
        if (startRecovery) {
            startTerminalRecovery()
        }
    }

    private fun startTerminalRecovery() {
        // Probes every second while locked, with no attempt limit. There are three exits:
        // OPTSTA=2, three consecutive ready probes, or any response once the lock is at least 45 s
        // old. Each exit clears to IDLE without emitting another result.
        stopTerminalRecovery()
        terminalRecoveryJob = scope.launch {
            var confirmedReadyProbes = 0
            var probeAttempt = 0
            while (paymentState == PaymentState.TERMINAL_LOCKED) {
                probeAttempt++
                val probe = withContext(Dispatchers.IO) { probeTerminalReady("RECOVERY_PROBE", probeAttempt) }
                if (probe.optSta == 2) {
                    // OPTSTA=2 is treated as a closed transaction
                    recordPaymentDiag("TERMINAL_RECOVERED_OPTSTA2 transId=$currentTransId")
                    clearPaymentState()
                    return@launch
                }
                if (probe.ready) {
                    confirmedReadyProbes++
                    if (confirmedReadyProbes >= RECOVERY_READY_CONFIRMATION_COUNT) {
                        recordPaymentDiag("TERMINAL_RECOVERED transId=$currentTransId")
                        clearPaymentState()
                        return@launch
                    }
                } else {
                    confirmedReadyProbes = 0
                }
                // Example: lock entered 46,000 ms ago with a probe that returned bytes but was not
                // ready, so the age is at least 45,000 and the lock is released. A probe that
                // returned no bytes never triggers this release, so a silent terminal keeps the
                // machine locked.
                val lockAgeMs = (SystemClock.elapsedRealtime() - terminalLockEnteredAtMs).coerceAtLeast(0L)
                if (probe.hasResponse && lockAgeMs >= TERMINAL_LOCK_SOFT_RELEASE_MS) {
                    recordPaymentDiag("TERMINAL_LOCK_SOFT_RELEASED ageMs=$lockAgeMs optsta=${probe.optSta ?: "null"} transId=${currentTransId ?: "null"}")
                    clearPaymentState()
                    return@launch
                }
                delay(RECOVERY_PROBE_INTERVAL_MS)
            }
        }
    }

    private fun stopTerminalRecovery() {
        terminalRecoveryJob?.cancel()
        terminalRecoveryJob = null
    }

    /**
     * Blocks on the serial link, so callers run it on IO. Any exception becomes a result that is
     * not ready and has no response, so the probe loops keep going.
     */
    private fun probeTerminalReady(eventPrefix: String, attempt: Int): TerminalProbeResult {
        return try {
            val respBytes = RawMdbMonitor.sendPaymentStatusProbe(CANCEL_PROBE_TIMEOUT_MS)
            val respHex = respBytes?.let { toHex(it) } ?: "none"
            val optSta = respBytes?.let { extractOptStaFromResponse(it) }
            val ready = isReadyProbeAcknowledged(respBytes)
            recordPaymentDiag("$eventPrefix attempt=$attempt ready=$ready optsta=${optSta ?: "null"} resp=$respHex")
            TerminalProbeResult(
                ready = ready,
                hasResponse = respBytes != null,
                optSta = optSta,
                responseHex = respHex
            )
        } catch (e: Exception) {
            recordPaymentDiag("${eventPrefix}_ERROR attempt=$attempt error=${e.message}")
            TerminalProbeResult(ready = false, hasResponse = false, optSta = null, responseHex = "error")
        }
    }

    /**
     * Parses the text between the first '{' and the last '}' as JSON, so bytes around the object
     * are ignored. A missing OPT or OPTSTA defaults to -1, which counts as not ready.
     */
    private fun isReadyProbeAcknowledged(respBytes: ByteArray?): Boolean {
        if (respBytes == null) return false
        val json = try {
            String(respBytes, Charsets.UTF_8)
        } catch (_: Exception) {
            return false
        }
        val start = json.indexOf('{')
        val end = json.lastIndexOf('}')
        if (start < 0 || end <= start) return false
        return try {
            val obj = JSONObject(json.substring(start, end + 1))
            // Ready means the idle ACK: OPT=4 with OPTSTA=0.
            obj.optInt("OPT", -1) == 0x04 && obj.optInt("OPTSTA", -1) == 0
        } catch (_: Exception) {
            false
        }
    }

    private fun notifyPaymentStateChanged() {
        Log.d(TAG, "Payment state changed to: $paymentState")
        MachineInfoLogger.log(TAG, "Payment state changed to: $paymentState")
    }

    private fun reEnableMdbDevices() {
        // Intentionally a no-op.
    }

    private fun sendMdbPaymentCompleteNotification() {
        // Intentionally a no-op.
    }

    /**
     * Does nothing when no transaction id is stored. The terminal's reply is only logged.
     */
    private fun sendMdbCancelForCurrentPayment() {
        try {
            val transId = currentTransId ?: return
            MachineInfoLogger.log(TAG, "Sending raw cancel for failed transaction: transId=$transId")
            mdbGateway.cancelCardPayment(transId, object : YsResultListener() {
                override fun OnResult(result: Map<Any?, Any?>?) {
                    super.OnResult(result)
                    MachineInfoLogger.log(TAG, "Cancel pay result: $result")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error sending CMD_CANCEL_CARD_PAY after failure", e)
            MachineInfoLogger.log(TAG, "Error sending CMD_CANCEL_CARD_PAY after failure: ${e.message}")
        }
    }

    /**
     * Stops polling and keepalive, cancels every child coroutine of the scope and clears the
     * state. The scope itself stays active, and keepalive comes back only through initialize or by
     * turning testing mode off while idle.
     */
    override fun cleanup() {
        Log.i(TAG, "Cleaning up PaymentCoordinator resources")
        stopPaymentStatusPolling()
        stopIdleKeepAlive()
        job.cancelChildren()
        clearPaymentState()
    }

    /**
     * Skipped entirely in testing mode. The queries only record the terminal's responses and never
     * change state. Reaching the deadline logs POLL_TIMEOUT and leaves the state at PENDING.
     */
    private fun startPaymentStatusPolling(timeoutSeconds: Int) {
        if (paymentTestingModeEnabled) {
            recordPaymentDiag("POLL_SUPPRESSED reason=payment_test_mode timeoutSeconds=$timeoutSeconds")
            return
        }
        stopPaymentStatusPolling()
        paymentStatusPollJob = scope.launch(Dispatchers.IO) {
            delay(2500)
            recordPaymentDiag("POLL_START timeoutSeconds=$timeoutSeconds")
            // The deadline is set after the initial 2.5 s wait. With timeoutSeconds = 60, queries
            // run for up to 60,000 ms more, about 62.5 s in total.
            val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
            // paymentState is read here from an IO thread, and the loop exits on the first pass
            // after the state leaves PENDING.
            while (System.currentTimeMillis() < deadline && paymentState == PaymentState.PENDING) {
                try {
                    // CK=9 VMC status query
                    val respBytes = RawMdbMonitor.sendVmcQuery(0x09, useJson = false, timeoutMs = 1_000L, targetSecondary = false)
                    val respHex = respBytes?.let { toHex(it) } ?: "none"
                    val optSta = respBytes?.let { extractOptStaFromResponse(it) }
                    recordPaymentDiag("POLL_TICK response=$respHex optsta=${optSta ?: "null"}")
                    MachineInfoLogger.log(TAG, "VMC status query sent (CK=9)")
                } catch (e: Exception) {
                    MachineInfoLogger.log(TAG, "VMC status query failed: ${e.message}")
                    recordPaymentDiag("POLL_ERROR error=${e.message}")
                }
                delay(1000)
            }
            if (paymentState == PaymentState.PENDING) {
                recordPaymentDiag("POLL_TIMEOUT timeoutSeconds=$timeoutSeconds")
            } else {
                recordPaymentDiag("POLL_STOP state=$paymentState")
            }
        }
    }

    private fun stopPaymentStatusPolling() {
        paymentStatusPollJob?.cancel()
        paymentStatusPollJob = null
    }

    /**
     * Only one keepalive loop runs at a time. Each tick waits the full 120 s, skipped ticks
     * included. It sends a query only when the state is IDLE, the monitor is running and the last
     * interaction was at least 30 s ago. The loop never ends by itself; only cancellation stops
     * it.
     */
    private fun startIdleKeepAlive() {
        if (paymentTestingModeEnabled) return
        if (idleKeepAliveJob != null) return
        idleKeepAliveJob = scope.launch(Dispatchers.IO) {
            while (true) {
                delay(IDLE_KEEPALIVE_INTERVAL_MS)
                if (paymentState != PaymentState.IDLE) continue
                if (!RawMdbMonitor.isRunning()) continue
                if (SystemClock.elapsedRealtime() - lastUserInteractionAtMs < USER_INTERACTION_SUPPRESS_KEEPALIVE_MS) continue
                // Queues the query without waiting for a reply, so the loop never blocks on the
                // terminal.
                val queued = RawMdbMonitor.sendVmcQueryNoWait(0x09, false, false)
                if (queued) {
                    MachineInfoLogger.log(TAG, "Idle keepalive sent (CK=9)")
                }
            }
        }
    }

    private fun stopIdleKeepAlive() {
        idleKeepAliveJob?.cancel()
        idleKeepAliveJob = null
    }

    /**
     * Uses the same brace extraction as the ready check. It returns null when the OPTSTA key is
     * absent, and org.json's optInt gives 0 for a value it cannot read as a number.
     */
    private fun extractOptStaFromResponse(respBytes: ByteArray): Int? {
        val json = try {
            String(respBytes, Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }
        val start = json.indexOf('{')
        val end = json.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            val obj = JSONObject(json.substring(start, end + 1))
            if (obj.has("OPTSTA")) obj.optInt("OPTSTA") else null
        } catch (_: Exception) {
            null
        }
    }

    private fun toHex(bytes: ByteArray): String {
        // Formats each byte as two uppercase hex digits, separated by spaces. Bytes 0x0A and 0xFF
        // give "0A FF", since negative bytes are formatted unsigned.
        return bytes.joinToString(" ") { "%02X".format(it) }
    }

    /**
     * Emit a one-line payment diagnostics event to the machine info log and the payment diagnostics bus.
     * Format: "PAYMENT_DIAG <timestampMs> <event> ..."
     */
    internal fun recordPaymentDiag(
        event: String,
        slotNo: Int? = null,
        amount: String? = null,
        rawJson: String? = null
    ) {
        // The timestamp is wall-clock epoch milliseconds from System.currentTimeMillis.
        val elapsedMs = System.currentTimeMillis()
        val sb = StringBuilder()
        sb.append("PAYMENT_DIAG ").append(elapsedMs).append(' ').append(event)
        // Optional parts are appended only when present. Newlines in the raw JSON become spaces so
        // each event stays on one line. Example: ("RAW_SUCCESS", 3, "1.50", json) yields
        // "PAYMENT_DIAG <ts> RAW_SUCCESS slot=3 amount=1.50 raw=<json>".
        if (slotNo != null) sb.append(" slot=").append(slotNo)
        if (!amount.isNullOrBlank()) sb.append(" amount=").append(amount)
        if (!rawJson.isNullOrBlank()) sb.append(" raw=").append(rawJson.replace('\n', ' ').replace('\r', ' '))
        val line = sb.toString()
        MachineInfoLogger.log(TAG, line)
        PaymentDiagBus.publish(line)
    }

    /**
     * ready means the idle ACK, and hasResponse means any bytes came back. optSta is the parsed
     * OPTSTA when the key is present. responseHex is for logs only and holds "none" or "error"
     * when there were no bytes.
     */
    private data class TerminalProbeResult(
        val ready: Boolean,
        val hasResponse: Boolean,
        val optSta: Int?,
        val responseHex: String
    )
}
