/*
 * Routes commands from the Python side to named modules and carries events back the other way.
 * Modules enter the registry through registerModule, usually from their own init blocks, which the
 * init here triggers by loading their classes. dispatch then looks a module up, parses the payload
 * into a JSONObject and calls onCommand. Unknown modules, bad JSON and thrown exceptions are
 * reported through the callback with code -1. The activity is held weakly, and activity results go
 * to every registered module that also implements ActivityResultListener, while event listeners
 * are grouped under "module:event" keys and called by emitEvent.
 */
package com.fensaria.apps.kvlibs

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

object KvBridge {

    /**
     * Registry keyed by module name; a second registration under the same name replaces the first
     * entry here.
     */
    private val modules = ConcurrentHashMap<String, BridgeModule>()
    private val activityResultListeners = CopyOnWriteArrayList<ActivityResultListener>()
    /**
     * Held weakly, so the bridge does not keep the activity reachable; once it is collected,
     * currentActivity returns null and requireActivity throws until registerActivity is called
     * again.
     */
    private var activityRef = WeakReference<Activity?>(null)

    /**
     * Java→Python event listeners.
     * Key: "module:event"
     * Value: list of listeners interested in that event (thread-safe).
     */
    private val eventListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<KivyListener>>()

    /**
     * A class absent from the build throws ClassNotFoundException, which is swallowed, so that
     * module never appears in modules and dispatch reports it as unknown.
     */
    init {
        // Force-initialize every known module class so its `init { KvBridge.registerModule(...) }`
        // block runs. Loading the class is what runs the init block; instantiation is not required.
        // Adding a new module means adding one ClassNotFound-tolerant `Class.forName` line here.
        try { Class.forName("com.fensaria.apps.kvlibs.NetIf") } catch (_: ClassNotFoundException) {}
        try { Class.forName("com.fensaria.apps.kvlibs.reolink.ReolinkModule") } catch (_: ClassNotFoundException) {}
        try { Class.forName("com.fensaria.apps.kvlibs.MediaProcess") } catch (_: ClassNotFoundException) {}
        try { Class.forName("com.fensaria.apps.kvlibs.KivyListener") } catch (_: ClassNotFoundException) {}
        try { Class.forName("com.fensaria.apps.kvlibs.KivyCallback") } catch (_: ClassNotFoundException) {}
    }

    // ---------------------------------------------------------------
    // Terminal callback emit helpers (success vs error)
    // ---------------------------------------------------------------

    private fun emitSuccess(callback: KivyCallback?, resultJson: String?, code: Int = 0) {
        // Success always carries an empty error string and turns a null result into an empty
        // string; nothing happens when callback is null.
        callback?.onResult(code, resultJson ?: "", "")
    }

    /**
     * Errors default to code -1 and an empty result, matching the KivyCallback contract.
     */
    private fun emitError(callback: KivyCallback?, message: String, code: Int = -1, resultJson: String? = null) {
        callback?.onResult(code, resultJson ?: "", message)
    }

    @JvmStatic
    fun registerActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    @JvmStatic
    fun currentActivity(): Activity? = activityRef.get()

    fun requireActivity(): Activity =
        currentActivity() ?: throw IllegalStateException("KvBridge activity not registered")

    @JvmStatic
    fun registerModule(name: String, module: BridgeModule) {
        // addIfAbsent keeps a module registered twice from receiving each activity result twice.
        modules[name] = module
        if (module is ActivityResultListener) {
            activityResultListeners.addIfAbsent(module)
        }
    }

    @JvmStatic
    fun unregisterModule(name: String) {
        // Removing an unknown name returns null, so the listener list is left unchanged.
        val module = modules.remove(name)
        if (module is ActivityResultListener) {
            activityResultListeners.remove(module)
        }
    }

    @JvmStatic
    fun dispatch(moduleName: String, action: String, payloadJson: String?, callback: KivyCallback?) {
        val target = modules[moduleName]
        if (target == null) {
            emitError(callback, "Unknown module: $moduleName")
            return
        }
        // A null or blank payload reaches onCommand as null; only non-blank text is parsed.
        val payload = payloadJson?.takeIf { it.isNotBlank() }?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                emitError(callback, "Invalid payload JSON: ${e.message}")
                // let is inline, so this return leaves dispatch itself and onCommand is never
                // called for malformed JSON.
                return
            }
        }
        // Any exception from the module, including IllegalStateException from requireActivity,
        // becomes an error result carrying its message, e.g. "KvBridge activity not registered".
        try {
            target.onCommand(action, payload, callback)
        } catch (e: Exception) {
            emitError(callback, e.message ?: "Bridge command failed")
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no live activity, the result is dropped without reaching any listener.
        val activity = currentActivity() ?: return
        // A JSONException from one listener propagates out of this method, and the listeners after
        // it are not called.
        for (listener in activityResultListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    // ---------------------------------------------------------------
    // Java→Python Event Emission
    // ---------------------------------------------------------------

    @JvmStatic
    fun addEventListener(moduleName: String, eventName: String, listener: KivyListener) {
        val key = eventKey(moduleName, eventName)
        // compute creates the list and adds atomically, so a concurrent removal cannot drop the
        // key after the add; addIfAbsent stops one listener from receiving an event twice.
        eventListeners.compute(key) { _, list -> (list ?: CopyOnWriteArrayList()).apply { addIfAbsent(listener) } }
    }

    @JvmStatic
    fun removeEventListener(moduleName: String, eventName: String, listener: KivyListener) {
        val key = eventKey(moduleName, eventName)
        eventListeners.computeIfPresent(key) { _, list ->
            list.remove(listener)
            // Returning null from computeIfPresent deletes the key, so the last removal leaves no
            // empty list behind and emitEvent returns early for that key.
            if (list.isEmpty()) null else list
        }
    }

    @JvmStatic
    fun emitEvent(moduleName: String, eventName: String, payloadJson: String?) {
        val key = eventKey(moduleName, eventName)
        val list = eventListeners[key] ?: return
        // Iteration runs over a CopyOnWriteArrayList snapshot, so listeners added or removed
        // during delivery do not affect this pass.
        for (listener in list) {
            try {
                listener.onEvent(moduleName, eventName, payloadJson)
            } catch (_: Exception) {
                // Listener threw — don't break others
            }
        }
    }

    /**
     * For example, module "netif" and event "changed" give the key "netif:changed".
     */
    private fun eventKey(moduleName: String, eventName: String): String =
        "$moduleName:$eventName"
}
