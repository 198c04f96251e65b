/*
 * Reads IAB TCF values that a consent tool keeps in the app's default shared preferences, looking
 * them up fresh on every call. Consent strings are read as '0'/'1' characters, with position n-1
 * holding purpose or vendor n.
 */
package com.renlarix.sdk.privacy

import android.preference.PreferenceManager
import com.renlarix.sdk.RenlaRix

internal object PrivacyCenter {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RenlaRix.context)

    private fun gdprApplies() = prefs.getInt("IABTCF_gdprApplies", 0) == 1

    /**
     * A missing string, an id past its end, or an id of 0 or below all count as no consent.
     */
    private fun hasConsent(key: String, id: Int) = prefs.getString(key, null)?.getOrNull(id - 1) == '1'

    fun isSdkLimitedToSendUserData(): Boolean = gdprApplies() && !hasConsent("IABTCF_PurposeConsents", 1)

    fun isVendorEnabled(vendorId: Int): Boolean = !gdprApplies() || hasConsent("IABTCF_VendorConsents", vendorId)

    val consentString: String get() = prefs.getString("IABTCF_TCString", null).orEmpty()
}
