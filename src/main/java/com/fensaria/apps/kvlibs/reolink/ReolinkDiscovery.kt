/*
 * Finds one device by sending discovery pings every 3 seconds while a listener waits for the first
 * reply, and reads null-terminated ASCII fields from byte arrays. The listener starts before the
 * first ping. Whether a reply arrives, the timeout expires or the call is cancelled, the listener
 * is always cancelled and the deferred is resolved.
 */
package com.fensaria.apps.kvlibs.reolink

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

val LOG_TAG = "ReolinkDiscovery"

// Index of the first occurrence of element at or after startIndex, or -1
fun indexOf(array: ByteArray, element: Byte, startIndex: Int): Int {
    for (index in startIndex until array.size) {
        if (array[index] == element) return index
    }
    return -1
}

/**
 * Returns the ASCII bytes from offset up to the next zero byte, cut to maxlength. Returns null if
 * no zero follows. Example: 'a','b',0 gives "ab"; with maxlength 1, "a".
 */
fun ByteArray.nullTermString(offset: Int, maxlength: Int? = null): String? {
    var end: Int = indexOf(this, 0, offset)
    if (end == -1) {
        return null
    }
    // A zero at offset itself means an empty field, which also yields null.
    if (end <= offset) {
        return null
    }
    if (maxlength != null) {
        if (end - offset > maxlength) {
            end = offset + maxlength
        }
    }
    return copyOfRange(offset, end).toString(Charsets.US_ASCII)
}

suspend fun runDiscovery (timeoutMs: Long = 15_000): ReolinkDiscoveryInfo? {
    val returnInfo: CompletableDeferred<ReolinkDiscoveryInfo> = CompletableDeferred()
    // Only the first reply counts; later completions of an already completed deferred are ignored.
    val listener: Job = ReolinkDiscoveryProtocol.asyncCreateListener({
        returnInfo.complete(it)
    })
    try {
        withTimeout(timeoutMs) {
            // ping repeatedly until a device answers
            while (!returnInfo.isCompleted) {
                ReolinkDiscoveryProtocol.asyncPing()
                delay(3_000)
            }
        }
    } catch (ex: TimeoutCancellationException) {
        Log.w(LOG_TAG, "Discovery timed out");
    }
    finally {
        // stop the listener
        listener.cancel()
        // Without a reply, failing the deferred lets the await below return null at once instead
        // of suspending forever.
        if (!returnInfo.isCompleted) {
            returnInfo.completeExceptionally(CancellationException(
                "Discovery job was canceled"
            ))
        }
    }
    // returns null if the call is canceled
    return try {
        returnInfo.await()
    } catch (ex: CancellationException) {
        null
    }
}
