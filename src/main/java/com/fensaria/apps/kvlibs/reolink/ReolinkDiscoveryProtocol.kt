/*
 * Discovers cameras on the local network over UDP broadcast. Companion functions send either the
 * fixed four-byte ping or a text message to the broadcast address of every up, non-loopback
 * interface. A coroutine listener reads datagrams on a bound port and passes each one to an
 * instance's datagramReceived. That method accepts only 388-byte packets whose bytes 0x68 to 0x6c
 * match the ping bytes, decodes fixed-offset fields into a ReolinkDiscoveryInfo and hands it to
 * the callback. The listener creates one instance per run and closes it when the receive loop
 * ends.
 */
package com.fensaria.apps.kvlibs.reolink

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.DatagramChannel
import java.util.Enumeration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The no-argument DatagramSocket constructor binds each instance to its own ephemeral port, but
 * datagrams reach the instance only through datagramReceived. When callback is null, matching
 * packets are only logged.
 */
class ReolinkDiscoveryProtocol(private val callback: ((ReolinkDiscoveryInfo) -> Unit)?, private val pingMessage: ByteArray = PING_MESSAGE) : DatagramSocket()
{
    companion object
    {
        val PORT = 3000
        val PING_PORT = 2000
        val PING_MESSAGE = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x00.toByte(), 0x00.toByte())

        // Datagrams are received until a cancel, which interrupts the blocked receive and closes
        // the channel. The returned Job is the parent of the listener scope, so cancelling it
        // cancels the launched coroutine.
        suspend fun asyncCreateListener(discovered: (ReolinkDiscoveryInfo) -> Unit, address: String = "0.0.0.0", port: Int = PORT): Job
        {
            val listenerJob = Job()
            val listenerScope = CoroutineScope(Dispatchers.IO + listenerJob)

            listenerScope.launch {
                val channel = DatagramChannel.open()
                // The option is set before bind because it only affects binding; it lets this
                // address and port be bound while another socket holds them.
                channel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                channel.socket().bind(InetSocketAddress(address, port))

                Log.i(LOG_TAG, "Listening on $address")

                val listener = ReolinkDiscoveryProtocol(discovered)
                channel.use {
                    try {
                        // Receives datagrams while the scope is still active
                        while (isActive)
                        {
                            // A fresh 1024-byte buffer is used per datagram, large enough for the
                            // 388-byte replies that datagramReceived accepts; packet.length below
                            // is the received size, not the buffer size.
                            val buff = ByteArray(1024)
                            val packet = DatagramPacket(buff, buff.size)
                            // On cancel, receive throws from the closed channel and lands in the
                            // catch below, so a normal cancel is usually logged as an error.
                            runInterruptible { channel.socket().receive(packet) }

                            listener.datagramReceived(packet.length, packet.data, packet.socketAddress)
                        }
                    }
                    catch (ex: Exception)
                    {
                        Log.e(LOG_TAG, "Error in DatagramChannel: ${ex.message}")
                    }
                    finally
                    {
                        // Closes the instance's own DatagramSocket; channel.use then closes the
                        // channel.
                        listener.close()
                    }
                }
            }

            // Returned at once while the loop runs on an IO thread; the caller stops it by
            // cancelling this Job.
            return listenerJob
        }

        fun broadcastUDPMessage(message: String, port: Int)
        {
            // The enumeration is consumed once by the loop below. Addresses with no broadcast
            // address, such as IPv6 ones, are skipped by the elvis continue.
            val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // Encoded as UTF-8, Kotlin's default, so "hi" becomes two bytes.
                val buff = message.toByteArray()
                while (interfaces.hasMoreElements())
                {
                    val networkInterface = interfaces.nextElement()
                    if (networkInterface.isLoopback || !networkInterface.isUp)
                    {
                        continue // Don't want to broadcast to the loopback interface
                    }

                    for (interfaceAddress in networkInterface.interfaceAddresses)
                    {
                        val broadcast = interfaceAddress.broadcast ?: continue
                        // A failed send is printed and the loop moves on to the next address, so
                        // one bad interface does not stop the rest.
                        try
                        {
                            val sendPacket = DatagramPacket(buff, buff.size, broadcast, port)
                            socket.send(sendPacket)
                        }
                        catch (e: Exception)
                        {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        suspend fun asyncPing(address: String = "255.255.255.255", port: Int = PING_PORT)
        {
            // Runs the blocking interface scan and sends on the IO dispatcher; the call returns
            // once every broadcast address has been sent to.
            withContext(Dispatchers.IO) {
                val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
                DatagramSocket().use { socket ->
                    socket.broadcast = true

                    while (interfaces.hasMoreElements())
                    {
                        val networkInterface = interfaces.nextElement()
                        if (networkInterface.isLoopback || !networkInterface.isUp)
                        {
                            continue // Don't want to broadcast to the loopback interface
                        }

                        for (interfaceAddress in networkInterface.interfaceAddresses)
                        {
                            val broadcast = interfaceAddress.broadcast ?: continue
                            try
                            {
                                // Sends the companion PING_MESSAGE to the given port, PING_PORT by
                                // default, whereas the listener binds PORT by default.
                                val sendPacket = DatagramPacket(PING_MESSAGE, PING_MESSAGE.size, broadcast, port)
                                socket.send(sendPacket)
                            }
                            catch (e: Exception)
                            {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the four bytes a reply must carry at offsets 0x68 to 0x6c; it defaults to the same
     * bytes asyncPing sends.
     */
    private val replyVerify = pingMessage
    private var transport: DatagramSocket? = null

    init
    {
        Log.d(LOG_TAG, "Listener connected ${this.localSocketAddress}")
    }

    fun connectionLost(exc: Exception?)
    {
        if (exc != null)
        {
            Log.e(LOG_TAG, "Listener received error")
        }
        // Clears transport; this is the only place the shown code writes it.
        transport = null

        Log.d(LOG_TAG, "Listener disconnected")
    }

    fun datagramReceived(len: Int, data: ByteArray, addr: SocketAddress)
    {
        // The length filter runs first, so other packet sizes never reach the offset reads below,
        // which extend up to 0x104.
        if (len != 388)
            return
        // Compares bytes 0x68 through 0x6b by content, so a reply must carry exactly the four
        // pingMessage bytes there.
        if (data.copyOfRange(0x68, 0x6c).contentEquals(replyVerify))
        {
            Log.d(LOG_TAG, "Packet Trace: ${data.copyOfRange(0x32, 0x3a)}; ${data.copyOfRange(0x80, 0x84)}; ${data.copyOfRange(0, 0x32).toString(Charsets.US_ASCII).trim()}; ${data.copyOfRange(0x3e, 0x50).toString(Charsets.US_ASCII).trim()}; ${data.copyOfRange(0x56, 0x68).toString(Charsets.US_ASCII).trim()}; ${data.copyOfRange(0x94, 0xa4).toString(Charsets.US_ASCII).trim()}; ${data.copyOfRange(0xf4, len).toString(Charsets.US_ASCII).trim()}")
            // Each field is a null-terminated read from an offset with a maximum length; for
            // example, 0x6c with 0x14 covers bytes up to 0x80. Null results for the first two
            // arguments become an empty string. The third falls back to the six bytes at 0x50 as
            // colon-separated two-digit hex, such as 0a:1b:2c:3d:4e:5f. The last two stay
            // nullable.
            val discoveryInfo = ReolinkDiscoveryInfo(data.nullTermString(0x6c, 0x14) ?: "", data.nullTermString(0x84, 0x20) ?: "",
                                                     data.nullTermString(0xa4, 0x12) ?: data.copyOfRange(0x50, 0x56).joinToString(":") { "%02x".format(it) }, data.nullTermString(0xe4, 0x20),
                                                     data.nullTermString(0x3a, 0x12))

            callback?.invoke(discoveryInfo)
        }
    }
}
