/*
 * Returns the 40-character lowercase hex SHA-1 of the string's UTF-8 bytes, or null if no SHA-1
 * digest is available.
 */
package com.renlarix.sdk.crypto

import java.security.MessageDigest

object Crypto {
    fun sha1(value: String): String? = runCatching {
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
