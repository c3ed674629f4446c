/*
 * Checks how the process-wide KvBridge routes dispatch calls and events. A dispatch reaches the
 * module registered under its name, with the payload parsed to JSON first, and each failure shown
 * comes back as code -1 with a message in the error field. Modules and listeners added here are
 * removed again, since the registry outlives each test.
 */
package com.fensaria.apps.kvlibs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KvBridgeTest {
    @Before
    fun setUp() {
        startActivity()
    }

    @Test
    fun dispatchRoutesToSelfRegisteredModulesAndReportsFailures() {
        // netif and reolink are never registered in this test, yet both answer, so those modules
        // register themselves.
        val scan = call("netif", "scan")
        assertEquals(0, scan.code)
        assertEquals("", scan.error)

        call("nope", "scan").let {
            assertEquals(-1, it.code)
            assertEquals("Unknown module: nope", it.error)
        }
        // The payload is parsed before any module runs, so a malformed one fails with this prefix
        // even for a known module and action.
        call("netif", "scan", "{oops").let {
            assertEquals(-1, it.code)
            assertTrue(it.error, it.error.startsWith("Invalid payload JSON: "))
        }
        call("netif", "bogus").let {
            assertEquals(-1, it.code)
            assertEquals("Unknown netif action: bogus", it.error)
        }
        assertEquals("Unknown reolink action: bogus", call("reolink", "bogus").error)

        var received: JSONObject? = null
        KvBridge.registerModule("boom", object : BridgeModule {
            override fun onCommand(action: String, payload: JSONObject?, callback: KivyCallback?) {
                received = payload
                throw IllegalStateException("kaput")
            }
        })
        try {
            // A throwing module still received its parsed payload, and the exception's message
            // becomes the error.
            call("boom", "go", "{\"n\": 1}").let {
                assertEquals(-1, it.code)
                assertEquals("kaput", it.error)
            }
            assertEquals(1, received!!.getInt("n"))
        } finally {
            // Removed in finally so the module cannot leak into later tests through the shared
            // registry.
            KvBridge.unregisterModule("boom")
        }
        assertEquals("Unknown module: boom", call("boom", "go").error)
    }

    @Test
    fun eventsReachSubscribedListenersOnly() {
        val heard = mutableListOf<String>()
        val thrower = object : KivyListener {
            override fun onEvent(eventModule: String, eventName: String, payload: String?) {
                throw RuntimeException("listener failed")
            }
        }
        val recorder = object : KivyListener {
            override fun onEvent(eventModule: String, eventName: String, payload: String?) {
                heard += "$eventModule:$eventName $payload"
            }
        }
        // thrower is added first, so recorder still hearing the event shows that one failing
        // listener neither stops the others nor escapes emitEvent.
        KvBridge.addEventListener("reolink", "copyProgress", thrower)
        KvBridge.addEventListener("reolink", "copyProgress", recorder)
        // Adding the same listener twice for one event is expected to deliver the event only once.
        KvBridge.addEventListener("reolink", "copyProgress", recorder)
        KvBridge.emitEvent("reolink", "copyProgress", "{\"copied\":1}")
        // A different event name, so no copyProgress listener hears it.
        KvBridge.emitEvent("reolink", "other", "{}")
        assertEquals(listOf("reolink:copyProgress {\"copied\":1}"), heard)

        KvBridge.removeEventListener("reolink", "copyProgress", recorder)
        KvBridge.removeEventListener("reolink", "copyProgress", thrower)
        KvBridge.emitEvent("reolink", "copyProgress", "{\"copied\":2}")
        assertEquals(1, heard.size)
    }
}
