/*
 * Configures the RenlaRix identifier provider on top of BaseProvider. It reacts to
 * SDK_INITIALIZED, sends its value as rlx_uid, and sets a one-hour refresh delay and a 24-hour
 * staleness threshold. Requests go to serverUrl/id with the package name and the URL-encoded TCF
 * consent string. They are allowed only while the provider is enabled and in MANAGED mode.
 */
package com.renlarix.sdk.identity

import android.content.Context
import android.net.Uri
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.network.client.httpGet
import com.renlarix.sdk.privacy.PrivacyCenter

internal class RenlaRixIdProvider(override val context: Context) : BaseProvider() {
    override val TAG = "RenlaRixId"
    override val providerType = ExtendedUserIdProviderType.RENLARIX
    override val triggerSignals = setOf(IdentifierUpdateSignal.SDK_INITIALIZED)
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    override val refreshTimerDelayMillis = 60 * 60 * 1000L
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    override val refreshThresholdMillis = 24 * 60 * 60 * 1000L
    override val httpParamName = "rlx_uid"

    override val freshRequestParams: List<String>
        get() = listOf("package=${context.packageName}", "consent=" + Uri.encode(PrivacyCenter.consentString))

    /**
     * For example, [package=com.example, consent=ABC] gives serverUrl +
     * "/id?package=com.example&consent=ABC".
     */
    override fun identifierRequestUrl(params: List<String>) = "${RenlaRix.serverUrl}/id?" + params.joinToString("&")

    override fun apiRequestFlow(params: List<String>) = httpGet(identifierRequestUrl(params))

    override fun isAllowedToSendRequest() = isEnabled() && mode == ExtendedUserIdProviderMode.MANAGED
}
