/*
 * Performs a blocking HTTP GET wrapped in a lazy Flow, so nothing is sent until collect runs it on
 * a worker thread. A 2xx status yields the body as text. Any other status yields a ConnectionError
 * holding that code and the reason phrase, or an empty string when there is none. An IOException
 * yields a plain HttpError holding the exception's text.
 */
package com.renlarix.sdk.network.client

import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

open class HttpError(message: String) : BaseError(message) {
    class ConnectionError(val statusCode: Int, message: String) : HttpError(message)
}

fun httpGet(url: String): Flow<Either<BaseError, String>> = Flow {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Reading responseCode sends the request, so connection failures surface here.
        val code = connection.responseCode
        if (code in 200..299) {
            // The whole body is read as UTF-8, and the reader is closed afterwards.
            SuccessResult(connection.inputStream.bufferedReader().use { it.readText() })
        } else {
            ErrorResult(HttpError.ConnectionError(code, connection.responseMessage.orEmpty()))
        }
    } catch (ex: IOException) {
        ErrorResult(HttpError(ex.toString()))
    }
}
