/*
 * Contract that each named module implements so KvBridge.dispatch can route actions and payloads
 * to it.
 */
package com.fensaria.apps.kvlibs

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface BridgeModule {
    @Throws(IOException::class, JSONException::class)
    fun onCommand(action: String, payload: JSONObject?, callback: KivyCallback?)
}
