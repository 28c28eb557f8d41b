/*
 * Remote control of the machine over MQTT. One client is built and connected on a one-thread
 * executor, and it subscribes to the command topic on every connect. Incoming text commands are
 * posted to the main looper and dispatched by their first word. Each drive command records a
 * single pending query with a timeout before it calls the drive gateway, and replies come back
 * through the public query-state methods, which end the wait; sweeps instead issue their next
 * request per reply. Every outgoing message goes through publish, which drops it while
 * disconnected.
 */
package com.ixvivo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixvivo.config.AppConfig
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.domain.repository.ProductRepository
import com.ixvivo.domain.service.MqttCoordinator
import com.ixvivo.domain.service.PaymentCoordinator
import com.ixvivo.hardware.drive.TcnDriveGateway
import com.ixvivo.mqtt.MqttPayloadParser
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote management over MQTT: one client for the app's lifetime, connected to AppSecrets' broker
 * as the machine's client id. Text commands arrive on the command topic; each drive command waits
 * for its reply, which MainActivity's drive handler hands back through the query-state members
 * below, and ends in an ack or a timeout ack. Errors go to the errors topic, sales from
 * SaleEventBus and acks to the ack topic, a heartbeat to the heartbeat topic.
 */
@Singleton
class MqttManager @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val driveGateway: TcnDriveGateway,
    private val productRepository: ProductRepository,
    private val paymentCoordinator: PaymentCoordinator,
    private val database: ProductDatabase,
    private val appSecrets: AppSecrets
) : MqttCoordinator {

    /** What an outstanding drive command waits for. */
    private enum class Query(val timeoutMs: Long) {
        /**
         * SHIP, SHIP_TEST and ACTION get 60 s before the timeout ack fires; every other query gets
         * 15 s.
         */
        SHIP(60_000), SELECT_SLOT(15_000), QUERY_SLOT(15_000), SLOT_CHECK(15_000), SHIP_TEST(60_000),
        TEMPERATURE(15_000), DOOR(15_000), MACHINE_INFO(15_000), MACHINE_STATUS(15_000),
        WORK_STATUS(15_000), QUERY_PARAMETERS(15_000), PARAMETER_SCAN(15_000), SET_PARAMETERS(15_000),
        CLEAR_FAULTS(15_000), ACTION(60_000), SLOT_UPLOAD(15_000)
    }

    /**
     * The pending-query state and the heartbeat loop live on this handler, so they are only
     * touched from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs connect, disconnect and every publish in submission order, so a
     * disconnect queued before a connect always finishes first.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failing coroutine (refresh, reconnect, update, sales) from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * client and clientUri are replaced together; a URI change forces a new client on the next
     * connect.
     */
    private var client: MqttClient? = null
    private var clientUri: String? = null
    /**
     * Set only while a connect attempt runs, so a second connect call in that window returns early
     * instead of opening another connection.
     */
    @Volatile private var connecting = false
    /**
     * 0 means never; getStatusSummary prints "never" for it instead of a date.
     */
    @Volatile private var lastMessageAtMs = 0L
    /**
     * Updated on every heartbeat tick, even when the publish is dropped while offline.
     */
    @Volatile private var lastHeartbeatAtMs = 0L
    /**
     * Non-null while the heartbeat loop is scheduled; startHeartbeat uses it to avoid starting a
     * second loop.
     */
    private var heartbeat: Runnable? = null
    /**
     * Guards the sales collector so repeated connect calls start it only once.
     */
    private var salesStarted = false

    // Pending drive query; touched on the main looper only (commands are dispatched there and the
    // drive handler runs there).
    @Volatile private var pending: Query? = null
    /**
     * The raw command text, echoed in busy, timeout and status messages; empty when nothing is
     * pending.
     */
    private var pendingCommand = ""
    /**
     * Set once the single info, status or parameter ack for the current query has gone out; the
     * wait itself stays open.
     */
    private var pendingAcked = false
    /**
     * Only getparam sets this; -1 never matches a real address, so shouldPublishQueryParametersAck
     * stays false for other queries.
     */
    private var pendingAddress = -1
    /**
     * Fires only if nothing ended the wait in time; every path that sets or clears a pending query
     * removes it first.
     */
    private val timeout = Runnable {
        // The command is read before resetPending, because resetPending blanks pendingCommand.
        val query = pendingCommand
        resetPending()
        publishAck("Timeout: '$query' got no reply")
    }
    // Sweeps: slot check and parameter scan step through a range, one reply per step.
    private var sweepNext = 0
    /**
     * A sweep ends on the reply for this value, so from..to covers to - from + 1 requests.
     */
    private var sweepLast = 0
    /**
     * For a parameter scan this is the machine index; checkslots passes its start slot here, which
     * the final count relies on.
     */
    private var sweepIndex = 0
    /**
     * Slot check stores only failures; parameter scan stores every "address=value".
     */
    private val sweepResults = mutableListOf<String>()

    // ---- connection ----

    override fun connect() {
        // Called on every connect, but startSalesUpload returns at once after the first call.
        startSalesUpload()
        io.execute {
            val uri = appSecrets.mqttServerUri
            val existing = client
            // Nothing to do if the same broker's client is already connected or still connecting.
            if (existing != null && clientUri == uri && (existing.isConnected || connecting)) return@execute
            connecting = true
            try {
                // A disconnected client for the same URI is reused; otherwise the old one is
                // force-closed and a fresh client is built with the current client id and the
                // callback.
                val c = if (existing != null && clientUri == uri) existing else {
                    // Close errors are ignored, since the old client is discarded either way.
                    try { existing?.close(true) } catch (_: Exception) {}
                    MqttClient(uri, appSecrets.mqttClientId, MemoryPersistence()).also {
                        it.setCallback(callback)
                        client = it
                        clientUri = uri
                    }
                }
                // This blocks the io thread for up to the 10 s connection timeout, so queued
                // publishes wait behind it.
                c.connect(MqttConnectOptions().apply {
                    isAutomaticReconnect = true
                    // A clean session means the broker keeps no subscriptions, which is why
                    // connectComplete subscribes again on every connect.
                    isCleanSession = true
                    connectionTimeout = 10
                    userName = appSecrets.mqttUsername
                    password = appSecrets.mqttPassword.toCharArray()
                })
            } catch (e: Exception) {
                // A failed first connect is only logged; nothing here retries it, and automatic
                // reconnect applies only after a connection has succeeded.
                MachineInfoLogger.log(TAG, "MQTT connect to $uri failed: ${e.message}")
            } finally {
                // Cleared in finally so a failed attempt does not block the next connect call.
                connecting = false
            }
        }
    }

    override fun disconnect() {
        // Heartbeat and pending state are main-looper state, so they are cleared there and not on
        // the io thread.
        main.post { stopHeartbeat(); resetPending() }
        io.execute {
            // Waits up to 2 s for in-flight work; failures are ignored so the close and the
            // nulling below still run.
            try { client?.disconnect(2_000) } catch (_: Exception) {}
            try { client?.close(true) } catch (_: Exception) {}
            // Nulling the client makes the next connect build a new one, picking up any changed
            // client id or URI.
            client = null
            clientUri = null
        }
    }

    private fun isConnected() = client?.isConnected == true

    /**
     * disconnect and connect queue their io tasks in that order, so the old client is closed
     * before the new connect runs.
     */
    override fun forceReconnectAndReport(): String {
        disconnect()
        connect()
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 100 ms and blocks the calling thread for up to 15 s; callers here run it
        // inside scope, off the main thread.
        while (!isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return "MQTT reconnect ${if (isConnected()) "succeeded" else "failed"}\n${getStatusSummary()}"
    }

    override fun getStatusSummary(): String = buildString {
        appendLine("Broker: ${appSecrets.mqttServerUri}")
        appendLine("Client id: ${appSecrets.mqttClientId}")
        appendLine("Connected: ${isConnected()}")
        appendLine("Command topic: ${appSecrets.commandTopic}")
        appendLine("Last command: ${if (lastMessageAtMs == 0L) "never" else Date(lastMessageAtMs)}")
        appendLine("Last heartbeat: ${if (lastHeartbeatAtMs == 0L) "never" else Date(lastHeartbeatAtMs)}")
        // A pending query prints as, for example, "SHIP ('ship 12')".
        append("Pending query: ${pending?.let { "$it ('$pendingCommand')" } ?: "none"}")
    }

    private val callback = object : MqttCallbackExtended {
        // Runs on the client's thread after the first connect and after each automatic reconnect,
        // with reconnect telling them apart.
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            MachineInfoLogger.log(TAG, "MQTT connected to $serverURI (reconnect=$reconnect)")
            try {
                // QoS 1 on the command topic; a failed subscribe is only logged, leaving the
                // client connected but deaf to commands.
                client?.subscribe(appSecrets.commandTopic, 1)
            } catch (e: Exception) {
                MachineInfoLogger.log(TAG, "Subscribe failed: ${e.message}")
            }
            // startHeartbeat returns early if a loop already runs, so reconnects do not stack
            // heartbeats.
            main.post { startHeartbeat() }
        }

        override fun connectionLost(cause: Throwable?) {
            // Only logged; automatic reconnect does the reconnecting, and the heartbeat keeps
            // ticking while publish drops its messages.
            MachineInfoLogger.log(TAG, "MQTT connection lost: ${cause?.message}")
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            // Stamped before parsing, so even an unknown command counts as the last command
            // received.
            lastMessageAtMs = System.currentTimeMillis()
            val payload = String(message.payload, Charsets.UTF_8).trim()
            MachineInfoLogger.log(TAG, "MQTT command: $payload")
            // Handed to the main looper so handleCommand and the drive replies share one thread
            // and never race on the pending state.
            main.post { handleCommand(payload) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }

    /**
     * The connection is checked on the caller's thread; only the send itself moves to io. A
     * message is lost, with only a log line, if the client is missing or disconnected at that
     * moment.
     */
    private fun publish(topic: String, text: String) {
        val c = client
        if (c == null || !c.isConnected) {
            MachineInfoLogger.log(TAG, "MQTT not connected, dropped for $topic: $text")
            return
        }
        io.execute {
            try {
                // Every message goes out at QoS 1 as UTF-8 text.
                c.publish(topic, MqttMessage(text.toByteArray(Charsets.UTF_8)).apply { qos = 1 })
            } catch (e: Exception) {
                MachineInfoLogger.log(TAG, "MQTT publish to $topic failed: ${e.message}")
            }
        }
    }

    /** Publishes to the ack topic; never blocks or throws, connected or not. */
    fun publishAck(message: String) = publish(appSecrets.ackTopic, message)

    /** Errors go to the errors topic and the local error log; other lines to the ack topic. */
    fun logToMqtt(message: String, isError: Boolean = false) {
        // Every line is logged locally whether or not it can be published.
        MachineInfoLogger.log(TAG, message)
        if (isError) {
            // Errors are also kept in the local error log, so they survive while offline.
            database.insertErrorLog("drive", message, "mqtt")
            publish(appSecrets.errorTopic, message)
        } else {
            publish(appSecrets.ackTopic, "Log: $message")
        }
    }

    private fun startHeartbeat() {
        // At most one loop at a time; stopHeartbeat must clear the field before a new loop can
        // start.
        if (heartbeat != null) return
        heartbeat = object : Runnable {
            override fun run() {
                lastHeartbeatAtMs = System.currentTimeMillis()
                // The payload is JSON with the machine code, the tick time and the current payment
                // session state name.
                publish(appSecrets.heartbeatTopic, JSONObject()
                    .put("machine_id", appSecrets.machineCode)
                    .put("ts", lastHeartbeatAtMs)
                    .put("payment_state", paymentCoordinator.paymentSession.value.state.name)
                    .toString())
                // The runnable reschedules itself every 60 s until stopHeartbeat removes it from
                // the handler.
                main.postDelayed(this, HEARTBEAT_INTERVAL_MS)
            }
        }.also { main.post(it) }
    }

    private fun stopHeartbeat() {
        // Removing the callbacks stops the self-rescheduling chain; nulling the field lets a later
        // connect start it again.
        heartbeat?.let { main.removeCallbacks(it) }
        heartbeat = null
    }

    private fun startSalesUpload() {
        if (salesStarted) return
        salesStarted = true
        // The collector never completes, so it keeps publishing every sale for as long as scope
        // lives.
        scope.launch {
            // Each sale goes to the ack topic as "Sale: " plus a JSON object, and is dropped if
            // MQTT is down at that moment.
            SaleEventBus.events.collect { sale ->
                publishAck("Sale: " + JSONObject()
                    .put("machine_id", appSecrets.machineCode)
                    .put("ts", sale.machineTimeMs)
                    .put("slot", sale.slotNumber)
                    .put("price", sale.price)
                    .put("product_id", sale.productId)
                    .put("product_name", sale.productName)
                    .put("method", sale.vendMethod))
            }
        }
    }

    // ---- query state, read and ended by MainActivity's drive handler ----

    fun isWaitingForReply(): Boolean = pending != null

    /**
     * Ends the whole wait, not only its timer: the query, command, ack flag and address are all
     * cleared.
     */
    fun clearQueryTimeout() = resetPending()

    private fun resetPending() {
        // The timeout is removed first so a stale timer cannot report on a query that has already
        // ended.
        main.removeCallbacks(timeout)
        pending = null
        pendingCommand = ""
        pendingAcked = false
        pendingAddress = -1
    }

    /**
     * A previous wait is wiped first, so at most one query and one timer exist at a time.
     */
    private fun await(query: Query, command: String) {
        resetPending()
        pending = query
        pendingCommand = command
        // Scheduled before the drive request goes out, so even a request that never answers ends
        // in a timeout ack.
        main.postDelayed(timeout, query.timeoutMs)
    }

    /** A reply that keeps the wait going restarts its timeout. */
    private fun extendWait() {
        // Does nothing when no query is pending.
        val query = pending ?: return
        // The timer is restarted with the full timeout, so each sweep step gets its own window; a
        // 60-step slot check can take up to 60 × 15 s.
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, query.timeoutMs)
    }

    fun shouldTreatTempAsReply(): Boolean = pending == Query.TEMPERATURE

    fun shouldTreatWorkStatusAsReply(): Boolean = pending == Query.WORK_STATUS

    /**
     * Returns true only until markQueryInfoAcked, so repeated info replies produce a single ack.
     */
    fun shouldPublishQueryInfoAck(): Boolean = pending == Query.MACHINE_INFO && !pendingAcked

    /**
     * Marking does not end the wait; the query stays pending until clearQueryTimeout or its
     * timeout.
     */
    fun markQueryInfoAcked() { pendingAcked = true }

    fun shouldPublishQueryStatusAck(): Boolean = pending == Query.MACHINE_STATUS && !pendingAcked

    fun markQueryStatusAcked() { pendingAcked = true }

    /**
     * Ship, ship test and generic actions all finish through the same action-reply path.
     */
    fun isActionReplyPending(): Boolean = pending == Query.ACTION || pending == Query.SHIP || pending == Query.SHIP_TEST

    /**
     * Beyond the query type, the reply's address must equal the one getparam asked for.
     */
    fun shouldPublishQueryParametersAck(address: Int): Boolean =
        pending == Query.QUERY_PARAMETERS && !pendingAcked && address == pendingAddress

    fun markQueryParametersAcked() { pendingAcked = true }

    fun handleParameterScanResponse(address: Int, value: Int): Boolean {
        // A reply for another query or an unexpected address returns false and leaves the sweep
        // unchanged.
        if (pending != Query.PARAMETER_SCAN || address != sweepNext) return false
        sweepResults.add("$address=$value")
        // Example: scanparams 10,12 requests 10, 11, 12 in turn; the reply for 12 publishes
        // "ParameterScan: 10=a 11=b 12=c" and ends the wait.
        if (sweepNext >= sweepLast) {
            publishAck("ParameterScan: ${sweepResults.joinToString(" ")}")
            resetPending()
        } else {
            sweepNext++
            extendWait()
            // The next address is requested on the same machine index, with the timer already
            // restarted.
            driveGateway.reqQueryParameters(sweepIndex, sweepNext, 0, 0, null)
        }
        return true
    }

    fun handleSlotCheckResponse(slot: Int, success: Boolean, errCode: Int, details: String): Boolean {
        // Replies out of order or for another query are not consumed.
        if (pending != Query.SLOT_CHECK || slot != sweepNext) return false
        if (!success) sweepResults.add("$slot(err=$errCode $details)")
        // Every checked slot gets its out-of-order flag set or cleared from this reply, not just
        // the failing ones.
        database.setOutOfOrder(slot, !success)
        if (sweepNext >= sweepLast) {
            // Only failures were stored, so the list size is the failure count.
            val failed = sweepResults.size
            // sweepIndex holds the start slot here. Example: checkslots 5,8 with slot 6 failing
            // gives checked=4 ok=3 failed=6(err=… …).
            val checked = sweepLast - sweepIndex + 1
            publishAck("SlotCheck: checked=$checked ok=${checked - failed} failed=${if (failed == 0) "none" else sweepResults.joinToString(", ")}")
            resetPending()
            // Listeners reload data, since out-of-order flags changed.
            MqttRefreshNotifier.notifyDatabaseRefresh()
        } else {
            sweepNext++
            extendWait()
            driveGateway.reqSelectSlotNo(sweepNext, true)
        }
        return true
    }

    fun handleSlotUploadResponse(machineIndex: Int, type: Int, uploaded: Boolean) {
        // Any upload reply ends a pending upload, whatever machine or type it carries.
        if (pending != Query.SLOT_UPLOAD) return
        publishAck("SlotUpload: machine=$machineIndex type=$type uploaded=$uploaded")
        resetPending()
    }

    // ---- commands ----

    private fun handleCommand(payload: String) {
        // The command name is the text before the first space or comma, lowercased: "ship 12" and
        // "Ship,12" both give "ship".
        val name = payload.substringBefore(' ').substringBefore(',').lowercase()
        // Only one drive query may be outstanding; starting another would overwrite the first
        // through await. Non-drive commands still run while waiting.
        if (name in DRIVE_COMMANDS && pending != null) {
            publishAck("Busy: waiting for the reply to '$pendingCommand'")
            return
        }
        try {
            when (name) {
                "ship" -> {
                    // publishAck returns Unit, so this returns from handleCommand after sending
                    // the usage text, with nothing pending.
                    val slot = MqttPayloadParser.parseOptionalIntSuffix(payload, name, null) ?: return publishAck("Usage: ship <slot>")
                    // The wait is registered before the request, so the pending state already
                    // exists when the reply is handled.
                    await(Query.SHIP, payload)
                    // The order id embeds the slot and the current time, e.g. "mqtt_12_<ms>".
                    driveGateway.ship(slot, 0, "126", "0.00", "mqtt_${slot}_${System.currentTimeMillis()}", null)
                }
                "selectslot", "queryslot" -> {
                    val slot = MqttPayloadParser.parseOptionalIntSuffix(payload, name, null) ?: return publishAck("Usage: $name <slot>")
                    // Both commands send the same request and differ only in the flag passed and
                    // the query recorded.
                    await(if (name == "queryslot") Query.QUERY_SLOT else Query.SELECT_SLOT, payload)
                    driveGateway.reqSelectSlotNo(slot, name == "queryslot")
                }
                "checkslots" -> {
                    val args = MqttPayloadParser.parseArgs(payload, name, 2).mapNotNull { it.toIntOrNull() }
                    // The range defaults to slots 1..60, and non-numeric arguments are dropped.
                    // The start slot is passed again as the sweep index, which the final "checked"
                    // count uses.
                    startSweep(Query.SLOT_CHECK, payload, args.getOrElse(0) { 1 }, args.getOrElse(1) { 60 }, args.getOrElse(0) { 1 })
                    // Only the first slot is requested here; handleSlotCheckResponse requests each
                    // following one.
                    driveGateway.reqSelectSlotNo(sweepNext, true)
                }
                "shiptest" -> {
                    val args = MqttPayloadParser.parseArgs(payload, name, 2).mapNotNull { it.toIntOrNull() }
                    // Without a numeric start slot nothing is queued; the end slot defaults to the
                    // start, testing a single slot.
                    val from = args.getOrNull(0) ?: return publishAck("Usage: shiptest <from>[,<to>]")
                    await(Query.SHIP_TEST, payload)
                    driveGateway.shipTest(from, args.getOrElse(1) { from }, 0, null)
                }
                "temp" -> { await(Query.TEMPERATURE, payload); driveGateway.reqQueryInfo() }
                "door" -> { await(Query.DOOR, payload); driveGateway.reqAllInfo() }
                "info" -> { await(Query.MACHINE_INFO, payload); driveGateway.reqQueryMachineInfo(MqttPayloadParser.parseOptionalIntSuffix(payload, name, 0)!!) }
                "status" -> { await(Query.MACHINE_STATUS, payload); driveGateway.reqQueryMachineStatus(MqttPayloadParser.parseOptionalIntSuffix(payload, name, 0)!!) }
                "workstatus" -> {
                    // intArgs needs exactly two integers; anything else gives the usage ack with
                    // nothing pending.
                    val args = intArgs(payload, name, 2) ?: return publishAck("Usage: workstatus <machineIndex>,<type>")
                    await(Query.WORK_STATUS, payload)
                    driveGateway.reqQueryWorkStatus(args[0], args[1], null)
                }
                "getparam" -> {
                    // The usage ack is sent unless both arguments are integers.
                    val args = intArgs(payload, name, 2) ?: return publishAck("Usage: getparam <machineIndex>,<address>")
                    await(Query.QUERY_PARAMETERS, payload)
                    // Set after await, because await resets pendingAddress to -1.
                    pendingAddress = args[1]
                    driveGateway.reqQueryParameters(args[0], args[1], 0, 0, null)
                }
                "scanparams" -> {
                    val args = MqttPayloadParser.parseArgs(payload, name, 3).mapNotNull { it.toIntOrNull() }
                    // Needs at least from and to with to ≥ from; the machine index defaults to 0.
                    if (args.size < 2 || args[1] < args[0]) return publishAck("Usage: scanparams <from>,<to>[,<machineIndex>]")
                    startSweep(Query.PARAMETER_SCAN, payload, args[0], args[1], args.getOrElse(2) { 0 })
                    driveGateway.reqQueryParameters(sweepIndex, sweepNext, 0, 0, null)
                }
                "setparam" -> {
                    // All three arguments must parse as integers.
                    val args = intArgs(payload, name, 3) ?: return publishAck("Usage: setparam <machineIndex>,<address>,<value>")
                    await(Query.SET_PARAMETERS, payload)
                    driveGateway.reqSetParameters(args[0], args[1], args[2], 0, 0, 0, null)
                }
                "clearfaults" -> { await(Query.CLEAR_FAULTS, payload); driveGateway.reqCleanDriveFaults(MqttPayloadParser.parseOptionalIntSuffix(payload, name, 0)!!) }
                "action" -> runAction(payload)
                "uploadslots" -> {
                    // Missing or non-numeric arguments become 0 for both the machine index and the
                    // type.
                    val args = MqttPayloadParser.parseArgs(payload, name, 2).mapNotNull { it.toIntOrNull() }
                    await(Query.SLOT_UPLOAD, payload)
                    driveGateway.reqUploadInfo(args.getOrElse(0) { 0 }, args.getOrElse(1) { 0 })
                }
                "refresh" -> scope.launch {
                    val ok = productRepository.refreshProducts()
                    // Listeners are notified even when the refresh reports failure.
                    MqttRefreshNotifier.notifyDatabaseRefresh()
                    publishAck("Refresh: ok=$ok products=${productRepository.getCachedProductCount()}")
                }
                "mqttstatus" -> publishAck(getStatusSummary())
                "reconnect" -> scope.launch { publishAck("Reconnect: requested"); forceReconnectAndReport() }
                "update" -> scope.launch { publishAck(startAppUpdate(MqttPayloadParser.parseOptionalStringSuffix(payload, name))) }
                "showerrors" -> {
                    val args = MqttPayloadParser.parseArgs(payload, name, 2)
                    // With no arguments the last snapshot is shown; otherwise the first argument
                    // replaces the status and the optional second is the description.
                    val shown = if (args.isEmpty()) ShowErrorsBus.requestPopupFromSnapshot()
                    else ShowErrorsBus.replaceStatusAndRequestPopup(args[0], args.getOrNull(1))
                    publishAck("ShowErrors: ${shown.machineStatus} ${shown.errorDescription ?: ""}".trim())
                }
                "statusdialog" -> {
                    MachineStatusOverlayStore.requestShowDialog(appContext)
                    publishAck("StatusDialog: requested")
                }
                "setid" -> {
                    val id = MqttPayloadParser.parseOptionalIntSuffix(payload, name, null)
                    // An id that is missing or rejected by AppConfig leaves the connection as it
                    // is.
                    if (id == null || !AppConfig.setMachineId(appContext, id)) return publishAck("SetId: invalid id")
                    publishAck("SetId: ${AppConfig.formatMachineId(id)}, reconnecting")
                    // Reconnecting nulls the client, so the new connect builds a client with the
                    // current client id.
                    scope.launch { forceReconnectAndReport() }
                }
                "setsupport" -> publishAck("SetSupport: " + AppConfig.setSupportNumber(appContext, MqttPayloadParser.parseOptionalStringSuffix(payload, name) ?: ""))
                "setemail" -> publishAck("SetEmail: " + AppConfig.setSupportEmail(appContext, MqttPayloadParser.parseOptionalStringSuffix(payload, name) ?: ""))
                "setsyncurl" -> publishAck("SetSyncUrl: " + AppConfig.setInventorySyncApiUrl(appContext, MqttPayloadParser.parseOptionalStringSuffix(payload, name) ?: ""))
                "currency" -> publishAck("Currency: " + MachineSettingsStore.setCurrencyFormat(appContext, MqttPayloadParser.parseOptionalStringSuffix(payload, name) ?: ""))
                else -> publishAck("Unknown command: $payload")
            }
        } catch (e: Exception) {
            // A thrown request ends the wait at once instead of leaving later drive commands busy
            // until the timeout. A failed !! parse lands here too.
            resetPending()
            publishAck("Error: '$payload' failed: ${e.message}")
            logToMqtt("Command '$payload' failed: ${e.message}", isError = true)
        }
    }

    /**
     * Returns null unless exactly count arguments parse as integers: "setparam 1,x,3" yields two
     * integers and so null.
     */
    private fun intArgs(payload: String, prefix: String, count: Int): List<Int>? =
        MqttPayloadParser.parseArgs(payload, prefix, count).mapNotNull { it.toIntOrNull() }.takeIf { it.size == count }

    private fun startSweep(query: Query, command: String, from: Int, to: Int, index: Int) {
        // await runs first; it does not touch the sweep fields, which are then set for the new
        // sweep.
        await(query, command)
        sweepNext = from
        sweepLast = to
        sweepIndex = index
        sweepResults.clear()
    }

    /** `action <name>[,<driveIndex>,<data1>]`; `action do,<type>[,<driveIndex>,<data1>]` for any action type. */
    private fun runAction(payload: String) {
        // The first argument is the action name; for "do" the second is the action type.
        val args = MqttPayloadParser.parseArgs(payload, "action", 0)
        val name = args.firstOrNull()?.lowercase() ?: return publishAck("Usage: action <${ACTIONS.joinToString("|")}>[,<driveIndex>,<data1>]")
        // The integer arguments start after the name, or after name and type for "do"; non-numeric
        // ones become 0. Example: "action do,7,1,5" gives type 7, drive 1, data1 5.
        val rest = args.drop(if (name == "do") 2 else 1).map { it.toIntOrNull() ?: 0 }
        val drive = rest.getOrElse(0) { 0 }
        val data1 = rest.getOrElse(1) { 0 }
        // Building the call as a lambda lets an unknown name publish its ack before any query is
        // registered.
        val call: () -> Unit = when (name) {
            "do" -> { { driveGateway.reqActionDo(drive, args.getOrNull(1)?.toIntOrNull() ?: 0, data1, 0, 0, 0, "") } }
            "backhome" -> { { driveGateway.reqBackHome(drive, data1, 0, 0, 0, null) } }
            "dooropen" -> { { driveGateway.reqDoorOpen(drive, data1, 0, 0, 0, null) } }
            "doorclose" -> { { driveGateway.reqDoorClose(drive, data1, 0, 0, 0, null) } }
            "lighton" -> { { driveGateway.reqLightOn(drive, data1, 0, 0, 0, null) } }
            "lightoff" -> { { driveGateway.reqLightOff(drive, data1, 0, 0, 0, null) } }
            "cool" -> { { driveGateway.reqOpenCool(drive, data1, 0, 0, 0, null) } }
            "heat" -> { { driveGateway.reqOpenHeat(drive, data1, 0, 0, 0, null) } }
            "coolheatoff" -> { { driveGateway.reqCloseCoolAndHeat(drive, data1, 0, 0, 0, null) } }
            "clapboardopen" -> { { driveGateway.reqClapboardOpen(drive, data1, null) } }
            "clapboardclose" -> { { driveGateway.reqClapboardClose(drive, data1, null) } }
            "detectship" -> { { driveGateway.reqDetectShip(drive, data1, 0, 0, 0, null) } }
            "detectlight" -> { { driveGateway.reqDetectLight(drive, data1, 0, 0, 0, null) } }
            "takedooropen" -> { { driveGateway.reqTakeGoodsDoorOpen(drive, data1, 0, 0, 0, null) } }
            "takedoorclose" -> { { driveGateway.reqTakeGoodsDoorClose(drive, data1, 0, 0, 0, null) } }
            "microwaveon" -> { { driveGateway.reqMicovenHeatOpen(drive, data1, 0, 0, 0, null) } }
            "microwaveoff" -> { { driveGateway.reqMicovenHeatClose(drive, data1, 0, 0, 0, null) } }
            "factoryreset" -> { { driveGateway.reqFactoryReset(drive, data1, null) } }
            else -> return publishAck("Unknown action: $name")
        }
        // Reached only for a known action, so the wait is registered just before the drive call.
        await(Query.ACTION, payload)
        call()
    }

    // ---- app update ----

    override fun startAppUpdate(url: String?): String {
        // A null or blank URL falls back to the configured update URL.
        val source = url?.takeIf { it.isNotBlank() } ?: AppConfig.apkUpdateUrl
        val report = StringBuilder("App update from $source\n")
        try {
            val products = JSONArray()
            // Products are saved to a JSON snapshot before the download starts, so the snapshot
            // exists even if the download or install later fails.
            database.getAllProducts().forEach {
                products.put(JSONObject().put("id", it.id).put("name", it.name).put("price", it.price)
                    .put("description", it.description ?: "").put("imageUrl", it.imageUrl)
                    .put("currentQty", it.currentQty).put("maxQty", it.maxQty).put("slotStatus", it.slotStatus))
            }
            File(appContext.filesDir, "products_upgrade_snapshot.json")
                .writeText(JSONObject().put("products", products).toString())
            report.append("Snapshot: ${products.length()} products saved\n")
            val pauseUntil = System.currentTimeMillis() + WATCHDOG_PAUSE_MS
            // commit writes synchronously, so the pause time is on disk before the install runs.
            appContext.getSharedPreferences("watchdog_prefs", Context.MODE_PRIVATE).edit()
                .putLong("pause_until_ms", pauseUntil).commit()
            report.append("Watchdog paused for ${WATCHDOG_PAUSE_MS / 60_000} min\n")

            val apk = File(appContext.cacheDir, "app-update.apk")
            // The whole download may take up to 2 minutes; a non-success status throws and ends
            // the update with "Update failed".
            OkHttpClient.Builder().callTimeout(2, TimeUnit.MINUTES).build()
                .newCall(Request.Builder().url(source).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("download failed: HTTP ${response.code}")
                    // The APK is written to the same cache file each time, replacing any earlier
                    // download.
                    apk.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
            report.append("Downloaded ${apk.length()} bytes\n")
            val result = try {
                // The result is read as exit code, standard output and error text; exit code 0
                // counts as success.
                runSuCommand("pm install -r \"${apk.absolutePath}\"", timeoutSeconds = 120)
            } catch (e: Exception) {
                // A missing su becomes exit code -1 with an explanation, so the report still
                // completes.
                Triple(-1, "", "su not available: ${e.message}")
            }
            report.append(if (result.first == 0) "Install: ${result.second.trim()}" else "Install failed (code ${result.first}): ${result.third.trim()}")
        } catch (e: Exception) {
            report.append("Update failed: ${e.message}")
        }
        // The whole report is logged and returned; the "update" command publishes it as its ack.
        return report.toString().also { MachineInfoLogger.log(TAG, it) }
    }

    private companion object {
        const val TAG = "MqttManager"
        const val HEARTBEAT_INTERVAL_MS = 60_000L
        const val WATCHDOG_PAUSE_MS = 10 * 60_000L
        /**
         * These are exactly the commands that call await or startSweep, and only they are refused
         * while a query is pending.
         */
        val DRIVE_COMMANDS = setOf("ship", "selectslot", "queryslot", "checkslots", "shiptest", "temp", "door", "info",
            "status", "workstatus", "getparam", "scanparams", "setparam", "clearfaults", "action", "uploadslots")
        /**
         * Used only in the usage text; it lists the same 18 names that runAction accepts.
         */
        val ACTIONS = listOf("do", "backhome", "dooropen", "doorclose", "lighton", "lightoff", "cool", "heat", "coolheatoff",
            "clapboardopen", "clapboardclose", "detectship", "detectlight", "takedooropen", "takedoorclose",
            "microwaveon", "microwaveoff", "factoryreset")
    }
}
