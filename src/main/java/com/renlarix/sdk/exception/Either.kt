/*
 * A two-case result type: ErrorResult holds a failure and SuccessResult holds a value.
 */
package com.renlarix.sdk.exception

open class BaseError(val message: String)

sealed class Either<out E, out V>

class ErrorResult<out E>(val value: E) : Either<E, Nothing>()

class SuccessResult<out V>(val value: V) : Either<Nothing, V>()
