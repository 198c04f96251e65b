/*
 * A single Handler on the main looper, through which Flow delivers results to collectors.
 */
package com.renlarix.sdk.concurrency

import android.os.Handler
import android.os.Looper

val globalHandler = Handler(Looper.getMainLooper())
