package com.fensaria.apps.kvlibs

import android.app.Activity
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Kivy app's part: one callback that keeps the answer it gets. */
class Answer : KivyCallback {
    private val done = CountDownLatch(1)
    var code = 0
    var json = ""
    var error = ""

    override fun onResult(code: Int, resultJson: String?, errorMessage: String?) {
        this.code = code
        json = resultJson ?: ""
        error = errorMessage ?: ""
        done.countDown()
    }

    /** Idles the main looper until the answer comes, for at most [seconds]. */
    fun await(seconds: Long = 20): Answer {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.nanoTime() > end) fail("no answer within $seconds s")
        }
        return this
    }
}

fun startActivity(): Activity =
    Robolectric.buildActivity(Activity::class.java).setup().get().also { KvBridge.registerActivity(it) }

fun call(module: String, action: String, payload: String? = null): Answer =
    Answer().also { KvBridge.dispatch(module, action, payload, it) }
