package com.fensaria.apps.kvlibs.standins

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException

/**
 * Stand-in for a camera on the LAN (a device): answers each 4-byte discovery ping on UDP [port]
 * with a 388-byte reply built from its own settings, sent to the pinging address on [replyPort].
 * With [sendMacText] false the mac text field stays empty and only the six raw bytes carry it.
 */
class CameraStandIn(
    private val ip: String,
    private val hostname: String,
    private val mac: String,
    private val uuid: String,
    private val ident: String,
    private val sendMacText: Boolean = true,
    port: Int = 2000,
    private val replyPort: Int = 3000
) : AutoCloseable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(port))
    }

    init {
        Thread(::serve).apply { isDaemon = true }.start()
    }

    private fun serve() {
        val buffer = ByteArray(64)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (closed: SocketException) {
                return
            }
            if (packet.length != 4) continue
            val reply = reply(buffer.copyOf(4))
            socket.send(DatagramPacket(reply, reply.size, packet.address, replyPort))
        }
    }

    /** The reply echoes the ping at 0x68; text fields are NUL-padded ASCII. */
    private fun reply(ping: ByteArray): ByteArray {
        val data = ByteArray(388)
        fun text(offset: Int, value: String) = value.toByteArray(Charsets.US_ASCII).copyInto(data, offset)
        text(0x3a, ident)
        mac.split(":").forEachIndexed { i, part -> data[0x50 + i] = part.toInt(16).toByte() }
        ping.copyInto(data, 0x68)
        text(0x6c, ip)
        text(0x84, hostname)
        if (sendMacText) text(0xa4, mac)
        text(0xe4, uuid)
        return data
    }

    override fun close() = socket.close()
}
