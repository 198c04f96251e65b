/*
 * Repeats a task on the main looper every intervalMillis until reset, optionally skipping runs
 * while the app is in background. start drops any pending tick before scheduling a new one. Each
 * tick queues the next one before running the task, so the period is counted from the start of
 * each run.
 */
package com.renlarix.sdk.internal

import android.content.Context
import android.os.Handler
import com.renlarix.sdk.RenlaRix

internal class IntervalTaskRunner(
    context: Context,
    private val intervalMillis: Long,
    private val runImmediately: Boolean,
    private val task: () -> Unit
) {
    private val handler = Handler(context.mainLooper)
    /**
     * Defaults to true, so runs happen in background unless this is switched off. A skipped run is
     * dropped, not deferred.
     */
    private var runInBackground = true
    private val tick = object : Runnable {
        override fun run() {
            handler.postDelayed(this, intervalMillis)
            if (runInBackground || RenlaRix.isInForeground) task()
        }
    }

    fun setRunInBackground(value: Boolean) {
        runInBackground = value
    }

    fun start() {
        reset()
        // A delay of 0 runs the first tick on the next pass of the main looper.
        handler.postDelayed(tick, if (runImmediately) 0 else intervalMillis)
    }

    fun reset() {
        handler.removeCallbacks(tick)
    }
}
