/*
 * Callback contract through which KvBridge forwards activity results to modules that implement it.
 */
package com.fensaria.apps.kvlibs

import android.app.Activity
import android.content.Intent
import org.json.JSONException

interface ActivityResultListener {
    @Throws(JSONException::class)
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
