/*
 * Defines what an identifier provider offers and the helpers that persist its state. Each
 * provider's mode, ID, hash and save time are stored as strings in the renlarix_identity
 * preferences, under keys prefixed by its type, such as RENLARIX_mode or RENLARIX_time. The
 * helpers read, write and clear these entries and judge staleness. The save time is written only
 * by storeExtUserIdInPrefs, so identifierIsOutdated measures the age since the last store.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.logDebug

enum class ExtendedUserIdProviderMode { MANAGED, DIRECT }

enum class IdentifierUpdateSignal { SDK_INITIALIZED }

enum class ExtendedUserIdProviderType(val vendorPartner: Int) { RENLARIX(1) }

internal interface ExtendedUserIdProvider {
    val mode: ExtendedUserIdProviderMode
    val providerType: ExtendedUserIdProviderType
    val triggerSignals: Set<IdentifierUpdateSignal>
    val context: Context
    fun isEnabled(): Boolean
    fun toHttpParams(): Map<String, String>
    fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>)
    fun setDirectUserIdValue(value: String)
    fun getUserIdValueOrNull(): String?
}

internal interface ApplicationLifecycle {
    fun onApplicationInBackground()
    fun onApplicationInForeground()
}

private val ExtendedUserIdProvider.prefs get() = context.getSharedPreferences("renlarix_identity", Context.MODE_PRIVATE)

/**
 * The order mode, id, hash, time is relied on in three places: the index 3 in
 * identifierIsOutdated, the destructuring in loadExtUserIdFromPrefs and the zip in
 * storeExtUserIdInPrefs.
 */
private val ExtendedUserIdProvider.keys get() = listOf("mode", "id", "hash", "time").map { "${providerType}_$it" }

private fun ExtendedUserIdProvider.stored() = keys.map { prefs.getString(it, null) }

/**
 * Nothing is loaded unless a mode is stored. After that, a missing id gives an empty list and a
 * missing hash an empty string. An unknown stored mode name makes valueOf throw.
 */
internal fun loadExtUserIdFromPrefs(provider: ExtendedUserIdProvider) = provider.stored().let { (mode, id, hash) ->
    mode?.let { Triple(ExtendedUserIdProviderMode.valueOf(it), listOfNotNull(id), hash.orEmpty()) }
}

internal fun storeExtUserIdInPrefs(provider: ExtendedUserIdProvider, mode: ExtendedUserIdProviderMode, id: String, hash: String) =
    with(provider.prefs.edit()) {
        // zip pairs the four keys with the four values in order; the time is the current epoch
        // milliseconds written as a string.
        provider.keys.zip(listOf(mode.name, id, hash, "${System.currentTimeMillis()}")).forEach { (key, value) -> putString(key, value) }
        // apply writes to disk in the background, but the in-memory preferences show the change at
        // once.
        apply()
    }

internal fun clearExtUserIdFromPrefs(provider: ExtendedUserIdProvider) =
    with(provider.prefs.edit()) { provider.keys.forEach { remove(it) }; apply() }

internal fun identifierIsOutdated(provider: ExtendedUserIdProvider, thresholdMillis: Long) =
    System.currentTimeMillis() - (provider.stored()[3]?.toLong() ?: 0) > thresholdMillis

internal fun hasAtLeastOneTriggerSignal(provider: ExtendedUserIdProvider, signals: Set<IdentifierUpdateSignal>) =
    signals.any { it in provider.triggerSignals }

internal fun onIdentifierUpdated(provider: ExtendedUserIdProvider) {
    logDebug(provider, "${provider.providerType} identifier is now ${provider.getUserIdValueOrNull()}")
}
