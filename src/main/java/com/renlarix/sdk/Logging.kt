/*
 * Writes debug and error lines to Logcat. A String source is used as the tag itself; any other
 * source is tagged with its class's simple name.
 */
package com.renlarix.sdk

import android.util.Log

private fun tagOf(source: Any) = source as? String ?: source.javaClass.simpleName

fun logDebug(source: Any, message: String) {
    Log.d(tagOf(source), message)
}

object StabilityHelper {
    fun logException(source: Any, throwable: Throwable) {
        Log.e(tagOf(source), throwable.toString(), throwable)
    }
}
