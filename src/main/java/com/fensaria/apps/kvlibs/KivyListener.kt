package com.fensaria.apps.kvlibs

/**
 * Java→Python event callback.
 *
 * @param eventModule module that emitted the event, e.g. "netif"
 * @param eventName   name of the event
 * @param payload     optional JSON string, null if none
 */
interface KivyListener {
    /**
     * KvBridge.emitEvent swallows exceptions thrown here, so other listeners still run.
     */
    fun onEvent(eventModule: String, eventName: String, payload: String?)
}
