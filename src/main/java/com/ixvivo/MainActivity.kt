/*
 * Wires a vending machine's drive board, MQTT link and payment flow into one Android activity.
 * onCreate starts these pieces in order. It marks a first user interaction in the "ad_prefs"
 * preferences, initializes the payment coordinator and the logger, and asks for image storage
 * access. It then starts MqttService, hands a main-looper Handler to the drive gateway, and shows
 * the Compose UI. Touches refresh the same interaction timestamp and notify the coordinator. The
 * inner handler reads each drive message by its what code and turns it into log lines, payment
 * coordinator steps and MQTT acks. Most acks are gated on whether MqttManager reports that a reply
 * is awaited.
 */
package com.ixvivo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixvivo.domain.service.PaymentCoordinator
import com.ixvivo.hardware.drive.TcnDriveGateway
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

// Hilt's long form (this build has no bytecode transform): the real base class is named here.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt fills these injected fields inside super.onCreate, so no code may touch them before
     * that call.
     */
    @Inject lateinit var driveGateway: TcnDriveGateway
    @Inject lateinit var mqttManager: MqttManager
    @Inject lateinit var paymentCoordinator: PaymentCoordinator

    /**
     * Built in onCreate just before driveGateway.init receives it, so it is never used before the
     * activity exists.
     */
    private lateinit var tcnHandler: TCNCommunicationHandler

    /**
     * Holds the elapsedRealtime value of the last temperature log line and drives a 30-second
     * throttle. Starting at 0, the first reading is logged once the device has been up for at
     * least 30 seconds.
     */
    private var lastTempLogAtMs: Long = 0L

    companion object {
        /**
         * Tags the ad-storage permission request. All results also go to MachineInfoLogger, so
         * this code is what picks out this activity's own request.
         */
        private const val REQUEST_AD_STORAGE_PERMISSION = 1201
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first: it performs Hilt injection, and paymentCoordinator is used a few lines
        // below.
        super.onCreate(savedInstanceState)
        
        // This log call, and the one after paymentCoordinator.initialize, run before
        // MachineInfoLogger.initialize(this).
        MachineInfoLogger.log("MainActivity", "onCreate starting")
        
        // Mark initial user interaction
        getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("last_user_interaction_ms", System.currentTimeMillis())
            .apply()
        
        paymentCoordinator.initialize()
        MachineInfoLogger.log("MainActivity", "Payment coordinator initialized")

        MachineInfoLogger.initialize(this)

        // The request is asynchronous, and its outcome arrives later in
        // onRequestPermissionsResult. Startup goes on without waiting for it.
        requestAdStoragePermissionIfNeeded()
        
        // Start MQTT service
        Log.i("MainActivity", "Starting MQTT Service...")
        val serviceIntent = Intent(this, MqttService::class.java)
        // From API 26 onward a background-started service must be launched with
        // startForegroundService, and it then has to call startForeground promptly. Older releases
        // use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        Log.i("MainActivity", "MQTT Service start request sent")
        
        // The handler has to exist before init, because the gateway receives this instance
        // together with the activity context.
        tcnHandler = TCNCommunicationHandler()
        driveGateway.init(tcnHandler, this)

        setContent {
            MainScreen()
        }

    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded to MachineInfoLogger first, whatever its request
        // code. Only the ad-storage request is then reported here.
        MachineInfoLogger.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        if (requestCode == REQUEST_AD_STORAGE_PERMISSION) {
            // Only one permission is requested, so "any granted" means that one was granted. A
            // cancelled dialog yields an empty grantResults, which gives false and logs the
            // denial.
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            MachineInfoLogger.log(
                "MainActivity",
                if (granted) {
                    "Ad image storage permission granted"
                } else {
                    "Ad image storage permission denied - local ad overlay may not load"
                }
            )
        }
    }
    
    override fun onResume() {
        super.onResume()
        MachineInfoLogger.log("MainActivity", "onResume")

    }
    
    override fun onPause() {
        super.onPause()

    }
    
    /**
     * Android calls this for every touch, key or trackball event before dispatch. It rewrites the
     * same key that onCreate seeded, so the idle time is measured from the latest touch in
     * wall-clock milliseconds.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Reset activity timer when user interacts with the app UI
        getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("last_user_interaction_ms", System.currentTimeMillis())
            .apply()
        // The coordinator is told about each interaction in addition to the preference write.
        paymentCoordinator.noteUserInteraction()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        MachineInfoLogger.log("MainActivity", "onDestroy - Clean shutdown.")
        // Runs each time this activity instance is destroyed, after the framework teardown.
        // MqttService, which was started in onCreate, is not stopped here.
        paymentCoordinator.cleanup()
    }

    private fun requestAdStoragePermissionIfNeeded() {
        // From API 33 onward READ_EXTERNAL_STORAGE no longer grants image access, so
        // READ_MEDIA_IMAGES is asked for instead.
        val requiredPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        // If access is already granted, the method returns early and no dialog is shown. Only a
        // missing grant leads to a request.
        if (ContextCompat.checkSelfPermission(this, requiredPermission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(requiredPermission),
            REQUEST_AD_STORAGE_PERMISSION
        )
    }
    

    
    /**
     * Runs on the main looper, so every drive callback is handled on the UI thread, one at a time.
     * As an inner class it reads and writes the activity's lastTempLogAtMs and uses its injected
     * managers. The meaning of arg1, arg2 and obj depends on msg.what.
     */
    private inner class TCNCommunicationHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Slot upload responses
                144, 145, 148 -> {
                    // The safe cast gives false when obj is null or not a Boolean. The same
                    // parsing is used for all three upload codes.
                    val uploaded = msg.obj as? Boolean ?: false
                    mqttManager.handleSlotUploadResponse(msg.arg1, msg.arg2, uploaded)
                }

                // Temperature info
                147 -> {
                    // A temperature counts as a reply only when both MQTT checks agree. Otherwise
                    // it is logged with a throttle: with last=0, a reading at 45000 ms logs and
                    // stores 45000. A reading at 60000 is skipped (15000 < 30000), and one at
                    // 75000 logs again.
                    if (mqttManager.isWaitingForReply() && mqttManager.shouldTreatTempAsReply()) {
                        // orEmpty turns a null obj into an empty string, so the ack reads
                        // "TempInfo: " rather than "TempInfo: null".
                        val tempString = msg.obj?.toString().orEmpty()
                        mqttManager.publishAck("TempInfo: $tempString")
                        mqttManager.clearQueryTimeout()
                    } else {
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastTempLogAtMs >= 30000) {
                            lastTempLogAtMs = now
                            MachineInfoLogger.log(
                                "TCNHandler",
                                "Temperature reading: ${msg.obj}"
                            )
                        }
                    }
                }
                
                // Ship status responses
                1 -> {
                    MachineInfoLogger.log("TCNHandler", "SHIP_SHIPING: Shipping in progress...")
                    if (mqttManager.isWaitingForReply()) {
                        // An in-progress status is acked, but the query timeout is left running
                        // because a success or fail message is still to come.
                        mqttManager.publishAck("Ship Status: SHIP_SHIPING")
                    }
                }
                
                2 -> {
                    MachineInfoLogger.log("TCNHandler", "SHIP_SUCCESS: Product shipped successfully!")
                    // The coordinator is told about success whether or not an MQTT reply is
                    // awaited. The ack and timeout clear follow only when one is.
                    paymentCoordinator.handleShippingSuccess()

                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("Ship Status: SHIP_SUCCESS")
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                3 -> {
                    // A null obj becomes "Unknown error", and that same text goes to the log, the
                    // coordinator and the ack.
                    val errorMsg = msg.obj?.toString() ?: "Unknown error"
                    MachineInfoLogger.log("TCNHandler", "SHIP_FAIL: Shipping failed - $errorMsg")
                    paymentCoordinator.handleShippingFailure(errorMsg)

                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("Ship Status: SHIP_FAIL error=$errorMsg")
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                // Select slot responses
                150 -> {
                    // Codes 150 and 165 share the layout slot=arg1, errCode=arg2 and message=obj.
                    // They differ only in their log and ack wording.
                    val slot = msg.arg1
                    val errCode = msg.arg2
                    val errMsg = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "SELECT SLOT: slot=$slot errCode=$errCode errMsg=$errMsg"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("SelectSlot: slot=$slot err=$errCode msg=$errMsg")
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                165 -> {
                    val slot = msg.arg1
                    val errCode = msg.arg2
                    val errMsg = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "SELECT SLOT FAIL: slot=$slot errCode=$errCode errMsg=$errMsg"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("SelectSlot Fail: slot=$slot err=$errCode msg=$errMsg")
                        mqttManager.clearQueryTimeout()
                    }
                }

                187 -> {
                    val slot = msg.arg1
                    val errCode = msg.arg2
                    val details = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "SLOT QUERY SUCCESS: slot=$slot errCode=$errCode details=$details"
                    )
                    // When handleSlotCheckResponse returns true, MqttManager has taken over the
                    // response, so the generic ack and timeout clear are skipped. Code 187 passes
                    // true for success and 188 passes false.
                    if (mqttManager.handleSlotCheckResponse(slot, true, errCode, details)) {
                        return
                    }
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "SelectSlot Query Success: slot=$slot err=$errCode details=$details"
                        )
                        mqttManager.clearQueryTimeout()
                    }
                }

                188 -> {
                    val slot = msg.arg1
                    val errCode = msg.arg2
                    val details = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "SLOT QUERY FAIL: slot=$slot errCode=$errCode details=$details"
                    )
                    if (mqttManager.handleSlotCheckResponse(slot, false, errCode, details)) {
                        return
                    }
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "SelectSlot Query Fail: slot=$slot err=$errCode details=$details"
                        )
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                // Test slot
                182 -> {
                    val slot = msg.arg1
                    val errCode = msg.arg2
                    // obj is expected to be an Int, and anything else becomes -1. Status 1 is
                    // acked but keeps the query timeout running. Every other value, including the
                    // -1 fallback, ends the wait.
                    val status = msg.obj as? Int ?: -1
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "TEST SLOT: slot=$slot errCode=$errCode status=$status"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("ShipTest: slot=$slot err=$errCode status=$status")
                        if (status != 1) {
                            mqttManager.clearQueryTimeout()
                        }
                    }
                }
                
                // System status responses
                // CMD_READ_DOOR_STATUS
                240 -> {
                    // For this code arg1 carries the door status and arg2 the changed flag, and
                    // obj is not read.
                    val status = msg.arg1
                    val changed = msg.arg2
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_READ_DOOR_STATUS: status=$status changed=$changed"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck("DoorStatus: status=$status changed=$changed")
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                // Machine info
                1079 -> {
                    val info = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        """
                        Machine initialized successfully:
                        Drive Type: ${msg.arg1}
                        Cabinet Count: ${msg.arg2}
                        Version: $info
                    """.trimIndent()
                    )
                    // This code is gated by shouldPublishQueryInfoAck, not isWaitingForReply. The
                    // ack is marked as sent before the timeout is cleared.
                    if (mqttManager.shouldPublishQueryInfoAck()) {
                        mqttManager.publishAck("Machine Info: $info")
                        mqttManager.markQueryInfoAcked()
                        mqttManager.clearQueryTimeout()
                    }
                }

                // CMD_QUERY_PARAMETERS
                271 -> {
                    val address = msg.arg1
                    val value = msg.arg2
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_QUERY_PARAMETERS: address=$address value=$value"
                    )
                    // A running parameter scan gets first claim on each address/value pair. Only
                    // an unclaimed pair is acked, and only if MqttManager expects that address.
                    if (mqttManager.handleParameterScanResponse(address, value)) {
                        return
                    }
                    if (mqttManager.shouldPublishQueryParametersAck(address)) {
                        mqttManager.publishAck(
                            "QueryParameters: address=$address value=$value"
                        )
                        mqttManager.markQueryParametersAcked()
                        mqttManager.clearQueryTimeout()
                    }
                }

                // CMD_SET_PARAMETERS_DRIVES
                695 -> {
                    val address = msg.arg1
                    val status = msg.arg2
                    val err = msg.obj?.toString() ?: ""
                    // status 3 is reported to MQTT as an error, and every other status as a normal
                    // log entry.
                    mqttManager.logToMqtt(
                        "SetParameters (motherboard response): address=$address status=$status err=$err",
                        isError = (status == 3)
                    )
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_SET_PARAMETERS_DRIVES: address=$address status=$status err=$err"
                    )
                    // Unlike the other codes, this ack is published even when no reply is awaited.
                    // Only the timeout clear depends on isWaitingForReply.
                    mqttManager.publishAck(
                        "SetParameters: address=$address status=$status err=$err"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                // CMD_QUERY_STATUS_DRIVES
                1500 -> {
                    val statusMsg = msg.obj?.toString() ?: ""
                    
                    // Log the status for debugging
                    MachineInfoLogger.log("TCNHandler", "CMD_QUERY_STATUS_DRIVES: Status Response - $statusMsg")
                    // The raw status text is stored for the overlay before any matching, so even
                    // ignored statuses show up there.
                    MachineStatusOverlayStore.updateLatestStatus(this@MainActivity, statusMsg)
                    
                    // Check for "Please take your product" status (product fully dispensed)
                    if (statusMsg.contains("Please take your product", ignoreCase = true)) {
                        // Only act on this if we're actually in a payment flow
                        // Prevents stale status from triggering false product-taken events
                        if (paymentCoordinator.isPaymentActive() && !paymentCoordinator.isInTakeProductPhase()) {
                            // Because the phase check above excludes the take-product phase, a
                            // repeated "Please take your product" status cannot start this step a
                            // second time.
                            MachineInfoLogger.log("TCNHandler", "Product dispensed - waiting for customer to take product")
                            paymentCoordinator.handleShippingSuccess()
                        } else {
                            MachineInfoLogger.log("TCNHandler", "Ignoring stale 'Please take your product' status: paymentActive=${paymentCoordinator.isPaymentActive()} takeProduct=${paymentCoordinator.isInTakeProductPhase()}")
                        }
                    }
                    // Check for "Normal" status (product has been taken)
                    // Matched as a word, so a status such as "Abnormal ..." is not read as taken.
                    else if (Regex("\\bnormal\\b", RegexOption.IGNORE_CASE).containsMatchIn(statusMsg)) {
                        // Only process "Normal" status if we're waiting for customer to take product
                        if (paymentCoordinator.isInTakeProductPhase()) {
                            MachineInfoLogger.log("TCNHandler", "Machine status Normal - product taken by customer")
                            // This is the point where the coordinator learns the customer has
                            // removed the product, and only while it reports the take-product
                            // phase.
                            paymentCoordinator.handleProductTaken()
                        } else {
                            MachineInfoLogger.log("TCNHandler", "Machine status Normal - ignoring (not in take product phase)")
                        }
                    }
                    
                    // The status ack is held back while an action reply is pending. The action
                    // keeps its wait, and the status is not published as the answer.
                    if (mqttManager.shouldPublishQueryStatusAck()) {
                        if (!mqttManager.isActionReplyPending()) {
                            mqttManager.publishAck("Machine Status: $statusMsg")
                            mqttManager.markQueryStatusAcked()
                            mqttManager.clearQueryTimeout()
                        }
                    }
                }
                
                // CMD_QUERY_WORK_STATUS
                1085 -> {
                    val workType = msg.arg1
                    val workData = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_QUERY_WORK_STATUS: type=$workType data=$workData"
                    )
                    // Work status is published as a reply only when MqttManager both awaits a
                    // reply and accepts work status as one. Otherwise it is only logged.
                    if (mqttManager.isWaitingForReply() && mqttManager.shouldTreatWorkStatusAsReply()) {
                        mqttManager.publishAck("WorkStatus: type=$workType data=$workData")
                        mqttManager.clearQueryTimeout()
                    }
                }
                
                // Clear faults
                697 -> {
                    // Only arg2 is read as the fault code, and 0 means success. For example, code
                    // 5 with obj "jam" logs "Fault clearing failed - FaultCode=5 Description=jam"
                    // and acks "ClearFaults Failed: Code=5, Desc=jam".
                    val code = msg.arg2
                    val description = msg.obj?.toString() ?: "No description"

                    // Both branches below overwrite this value, so the empty start is never
                    // logged.
                    var responseMsg = ""
                    if(code == 0){
                        responseMsg= "Faults cleared successfully - $description"
                    }
                    else
                        responseMsg = "Fault clearing failed - FaultCode=$code Description=$description"

                    MachineInfoLogger.log("TCNHandler", responseMsg)
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            if (code == 0) "ClearFaults Success: $description"
                            else "ClearFaults Failed: Code=$code, Desc=$description"
                        )
                        mqttManager.clearQueryTimeout()
                    }
                }

                // CMD_ACTION_DRIVES_STATUS_DOING
                672 -> {
                    val actionType = msg.arg1
                    val data1 = msg.arg2
                    val data2 = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_ACTION_DRIVES_STATUS_DOING: type=$actionType data1=$data1 result=$data2"
                    )
                    // "Doing" is a progress event, so the timeout is left running for the 673
                    // success or 674 fail that follows.
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "ActionProgress: state=doing type=$actionType data1=$data1 result=$data2"
                        )
                    }
                }

                // CMD_ACTION_DRIVES_STATUS_SUCCESS
                673 -> {
                    val actionType = msg.arg1
                    val data1 = msg.arg2
                    val data2 = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_ACTION_DRIVES_STATUS_SUCCESS: type=$actionType data1=$data1 result=$data2"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "ActionResult: state=success type=$actionType data1=$data1 result=$data2"
                        )
                        // A success or fail result is final for the action, so both 673 and 674
                        // clear the query timeout after acking.
                        mqttManager.clearQueryTimeout()
                    }
                }

                // CMD_ACTION_DRIVES_STATUS_FAIL
                674 -> {
                    val actionType = msg.arg1
                    val data1 = msg.arg2
                    val data2 = msg.obj?.toString() ?: ""
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_ACTION_DRIVES_STATUS_FAIL: type=$actionType data1=$data1 result=$data2"
                    )
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "ActionResult: state=fail type=$actionType data1=$data1 result=$data2"
                        )
                        mqttManager.clearQueryTimeout()
                    }
                }

                // CMD_ACTION_DO_DRIVES
                671 -> {
                    val status = msg.arg1
                    val actionType = msg.arg2
                    val data2 = msg.obj?.toString() ?: ""
                    // Only 0 and 1 have names. Any other status, such as 2, is reported as phase
                    // "unknown" with the raw status kept beside it.
                    val phase = when (status) {
                        0 -> "start"
                        1 -> "end"
                        else -> "unknown"
                    }
                    MachineInfoLogger.log(
                        "TCNHandler",
                        "CMD_ACTION_DO_DRIVES: phase=$phase type=$actionType status=$status result=$data2"
                    )
                    // Drive start and end events are acked as progress but never clear the
                    // timeout.
                    if (mqttManager.isWaitingForReply()) {
                        mqttManager.publishAck(
                            "Action Drive Event: phase=$phase type=$actionType status=$status result=$data2"
                        )
                    }
                }
                
                else -> {
                    // Log any other important messages
                    if (msg.what > 1000) { // Only log significant messages
                        // Codes 1079, 1085 and 1500 are matched above and never reach this branch.
                        // Any other code above 1000, such as 1200, is logged here, while unmatched
                        // codes of 1000 or below, such as 999, are dropped without a trace.
                        MachineInfoLogger.log(
                            "TCNHandler",
                            "Important message: what=${msg.what} obj=${msg.obj}"
                        )
                    }
                }
            }
        }
    }
}
