package com.fensaria.apps.kvlibs

/**
 * Result callback supplied with every [BridgeModule.onCommand] call.
 */
interface KivyCallback {
    /**
     * @param code Result code (0 by default on success, -1 by default on failure).
     * @param resultJson JSON payload, or empty string if the operation
     *   has no return data.
     * @param errorMessage Non-empty on failure; empty on success.
     */
    fun onResult(code: Int, resultJson: String?, errorMessage: String?)
}
