/*
 * Bridge module registered as "netif" that reports the device's network interfaces and their
 * addresses as a JSON array. _scan queries ConnectivityManager and builds the array. scan turns it
 * into a string, or null on failure, while scanAsync does the same work on a new thread and
 * answers through the callback. onCommand maps the "scan" and "scan_async" actions onto these. The
 * context-free overloads take the activity from KvBridge, so they throw IllegalStateException when
 * none is registered, which dispatch converts into an error result.
 */
package com.fensaria.apps.kvlibs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import java.net.Inet6Address
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NetIf : BridgeModule {

    /**
     * Runs once, when the object is first initialized, such as by KvBridge loading this class.
     */
    init {
        KvBridge.registerModule("netif", this)
    }

    private fun requireContext(): Context = KvBridge.requireActivity()

    private fun emitSuccess(callback: KivyCallback?, resultJson: String?, code: Int = 0) {
        callback?.onResult(code, resultJson ?: "", "")
    }

    private fun emitError(callback: KivyCallback?, message: String, code: Int = -1, resultJson: String? = null) {
        callback?.onResult(code, resultJson ?: "", message)
    }

    // Helper: Build JSON array of network interfaces & addresses
    @JvmStatic
    @Throws(JSONException::class)
    fun _scan(context: Context): JSONArray {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val results = JSONArray()

        // Modern API 31+ (Android 12+): Only report the active network
        val networks = mutableListOf<Network>()
        // A null active network adds nothing, so on API 31 and above the result is then "[]".
        cm.activeNetwork?.let { networks.add(it) }

        // Legacy fallback for older APIs: also gather all networks
        if (Build.VERSION.SDK_INT < 31) {
            // The active network is filtered out so it is not listed twice; it stays first in the
            // list.
            networks.addAll(cm.allNetworks.filter { it != cm.activeNetwork })
        }

        for (network in networks) {
            // Networks without link properties are skipped rather than reported as empty entries.
            val linkProps = cm.getLinkProperties(network) ?: continue
            val ifaceJson = JSONObject()
            // With org.json, putting a null interface name removes the key, so such entries carry
            // only addresses.
            ifaceJson.put("name", linkProps.interfaceName)
            val addrsArray = JSONArray()
            for (linkAddress in linkProps.linkAddresses) {
                val addrJson = JSONObject()
                addrJson.put("ip", linkAddress.address.hostAddress)
                // An IPv4 address with a 24-bit mask gives prefix 24 and family "AF_INET".
                addrJson.put("prefix", linkAddress.prefixLength)
                addrJson.put("family", when (linkAddress.address) {
                    is Inet4Address -> "AF_INET"
                    is Inet6Address -> "AF_INET6"
                    else -> "unknown"
                })
                addrsArray.put(addrJson)
            }
            ifaceJson.put("addresses", addrsArray)
            results.put(ifaceJson)
        }
        return results
    }

    @JvmStatic
    fun scan(context: Context): String? {
        return try {
            // Any exception, including a JSONException from _scan, is printed and turned into
            // null.
            _scan(context).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun scan(): String? = scan(requireContext())

    // Async scan for non-blocking callers (e.g. GUI thread)
    @JvmStatic
    fun scanAsync(context: Context, callback: KivyCallback?) {
        // Each call starts its own thread, and the callback runs on that thread rather than the
        // caller's.
        Thread {
            try {
                val results = _scan(context)
                emitSuccess(callback, results.toString())
            } catch (e: Exception) {
                Log.e("NetworkScanner", "Exception during scan", e)
                emitError(callback, e.message ?: "Unknown error")
            }
        }.start()
    }

    @JvmStatic
    fun scanAsync(callback: KivyCallback?) {
        // requireContext runs on the calling thread, so a missing activity throws here before any
        // thread starts.
        scanAsync(requireContext(), callback)
    }

    override fun onCommand(action: String, payload: JSONObject?, callback: KivyCallback?) {
        when (action) {
            "scan" -> {
                // Runs synchronously on the dispatching thread; requireContext can throw here, and
                // dispatch then reports that message.
                val result = scan()
                if (result != null) {
                    emitSuccess(callback, result)
                } else {
                    // Reached when _scan threw, because scan turns any failure into null.
                    emitError(callback, "Failed to scan interfaces")
                }
            }
            "scan_async" -> {
                scanAsync(callback)
            }
            else -> emitError(callback, "Unknown netif action: $action")
        }
    }
}
