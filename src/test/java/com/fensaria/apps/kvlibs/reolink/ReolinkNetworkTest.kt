/*
 * Exercises the reolink module's network actions on the test JVM's real network: neighbour entries
 * are written with the ip tool, and discovery pings are answered by a CameraStandIn on the same
 * host.
 */
package com.fensaria.apps.kvlibs.reolink

import com.fensaria.apps.kvlibs.call
import com.fensaria.apps.kvlibs.standins.CameraStandIn
import com.fensaria.apps.kvlibs.startActivity
import java.net.DatagramSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in the test JVM's own network namespace, where kv0 holds 198.51.100.1/24. */
@RunWith(RobolectricTestRunner::class)
class ReolinkNetworkTest {
    @Before
    fun setUp() {
        startActivity()
    }

    @Test
    fun connectedDevicesComeFromTheNeighbourTable() {
        for (n in 7..8) {
            // replace instead of add keeps this working when entries remain from an earlier run;
            // permanent entries do not age out mid-test.
            val ip = ProcessBuilder("ip", "neigh", "replace", "198.51.100.$n", "lladdr", "02:00:00:00:00:0$n",
                "dev", "kv0", "nud", "permanent").inheritIO().start()
            assertEquals(0, ip.waitFor())
        }
        val answer = call("reolink", "get_connected_devices")
        assertEquals(0, answer.code)
        val devices = JSONArray(answer.json)
        for (n in 7..8) {
            // single makes sure each address is listed exactly once.
            val device = (0 until devices.length()).map { devices.getJSONObject(it) }
                .single { it.getString("ipAddress") == "198.51.100.$n" }
            assertEquals("kv0", device.getString("ifName"))
            assertEquals("02:00:00:00:00:0$n", device.getString("macAddress"))
            assertEquals("PERMANENT", device.getString("state"))
        }
    }

    @Test
    fun discoverReportsTheAnsweringCameraOrNothingAfterTheTimeout() {
        // With sendMacText false the reply's MAC text field is empty, so the expected macAddress
        // must come from the raw MAC bytes.
        for (sendMacText in listOf(true, false)) {
            CameraStandIn("198.51.100.20", "frontdoor", "0a:1b:2c:3d:4e:5f", "95270000ABCDEF01", "IPC_523",
                sendMacText).use {
                // Waits 30 s, longer than the 15 s discovery window, so even a discovery that runs
                // its full timeout still answers.
                val answer = call("reolink", "discover", """{"timeoutSeconds": 15}""").await(30)
                assertEquals(answer.error, 0, answer.code)
                val device = JSONObject(answer.json)
                assertEquals("198.51.100.20", device.getString("ipAddress"))
                assertEquals("frontdoor", device.getString("hostname"))
                assertEquals("0a:1b:2c:3d:4e:5f", device.getString("macAddress"))
                assertEquals("95270000ABCDEF01", device.getString("uuid"))
                assertEquals("IPC_523", device.getString("ident"))
            }
        }
        val start = System.nanoTime()
        val none = call("reolink", "discover", """{"timeoutSeconds": 1}""").await()
        val seconds = (System.nanoTime() - start) / 1e9
        assertEquals(-1, none.code)
        assertEquals("No reolink device found", none.error)
        // With no camera, discovery waits out its one-second timeout before failing; 0.9 leaves
        // room for timer slack.
        assertTrue("took $seconds s", seconds >= 0.9)
        // The timed-out listener has let go of its port.
        DatagramSocket(3000).close()
    }
}
