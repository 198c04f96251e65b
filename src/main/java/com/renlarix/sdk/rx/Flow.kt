/*
 * Gives a one-shot asynchronous result. The work lambda runs only when collect is called, on a new
 * thread, and its value or thrown Throwable is delivered once to the collector on the main looper.
 * map composes lazily, so the transform also runs on that worker thread. Each collect runs the
 * work again.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import kotlin.concurrent.thread

fun interface FlowCollector<T> {
    fun emit(result: Either<Throwable, T>)
}

class Flow<T>(private val work: () -> T) {
    fun <R> map(transform: (T) -> R): Flow<R> = Flow { transform(work()) }

    fun collect(collector: FlowCollector<T>) {
        thread {
            val result = try {
                SuccessResult(work())
            } catch (ex: Throwable) {
                ErrorResult(ex)
            }
            globalHandler.post { collector.emit(result) }
        }
    }
}
