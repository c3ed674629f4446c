/*
 * Gives the active network one interface with an IPv4 and an IPv6 address and checks that each way
 * of scanning reports them as the same JSON.
 */
package com.fensaria.apps.kvlibs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import java.net.InetAddress
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetIfTest {
    @Test
    fun everyScanReportsTheActiveNetworksAddresses() {
        val activity = startActivity()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.0.2.10"), 24))
            addLinkAddress(LinkAddress(InetAddress.getByName("2001:db8:0:0:0:0:0:10"), 64))
        })
        val expected = """[{"name":"wlan0","addresses":[{"ip":"192.0.2.10","prefix":24,"family":"AF_INET"},""" +
            """{"ip":"2001:db8:0:0:0:0:0:10","prefix":64,"family":"AF_INET6"}]}]"""

        // Bridge answers are matched against expected after reparsing through JSONArray, the form
        // answer.json takes; the direct JNetIf calls below must match the literal text, key order
        // included.
        val answers = listOf(call("netif", "scan"), call("netif", "scan_async").await())
        for (answer in answers) {
            assertEquals(0, answer.code)
            assertEquals(JSONArray(expected).toString(), answer.json)
        }
        assertEquals(expected, JNetIf.scan(activity))
        val async = Answer()
        // scanAsync answers through the callback given; await idles the main looper until it does.
        JNetIf.scanAsync(activity, async)
        assertEquals(expected, async.await().json)
    }
}
