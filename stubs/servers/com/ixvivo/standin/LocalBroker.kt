// A local MQTT broker for runs and tests: Debian's mosquitto on 127.0.0.1 at a free port, plus a
// small paho client that plays the remote operator (sends commands, collects acks).
package com.ixvivo.standin

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class LocalBroker(val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    private val process = ProcessBuilder("mosquitto", "-p", port.toString())
        .redirectErrorStream(true).redirectOutput(File.createTempFile("mosquitto", ".log")).start()
    val uri = "tcp://127.0.0.1:$port"

    init {
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start on $port" }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** The operator's side: publishes to a machine's command topic and records what it hears. */
class Operator(brokerUri: String, vararg topics: String) : AutoCloseable {
    private val client = MqttClient(brokerUri, "operator-${System.nanoTime()}", MemoryPersistence())
    val heard = CopyOnWriteArrayList<String>()

    init {
        client.connect(MqttConnectOptions().apply { isCleanSession = true })
        topics.forEach { t -> client.subscribe(t, 1) { _, m -> heard.add(String(m.payload)) } }
    }

    fun send(topic: String, text: String) = client.publish(topic, MqttMessage(text.toByteArray()).apply { qos = 1 })

    override fun close() {
        runCatching { client.disconnect() }
        client.close()
    }
}
