/*
 * Connects a Google Mobile Ads mediation native ad request to the RenlaRix SDK. It initializes the
 * SDK with the request's context, loads an ad for the placement_id server parameter, and answers
 * the load callback once, on the main looper. A loaded ad is wrapped in
 * RenlaRixUnifiedNativeAdMapper with the request's native ad options. An HTTP error or a thrown
 * exception becomes an AdError with code 0.
 */
package com.google.ads.mediation.renlarix

import com.google.ads.mediation.renlarix.nativead.RenlaRixUnifiedNativeAdMapper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixNativeAd
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class RenlaRixMediationAdapter : Adapter() {
    override fun loadNativeAd(
        config: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        // Repeated loads cost little, because initialize returns at once when the SDK is already
        // set up with the same application.
        RenlaRix.initialize(config.context)
        // A missing placement_id becomes an empty string and is still requested. The request and
        // the image downloads inside the ad's construction run on a worker thread, and only this
        // collector runs on the main looper.
        RenlaRixNativeAd.load(config.context, config.serverParameters.getString("placement_id").orEmpty()).collect { result ->
            when (val ad = (result as? SuccessResult)?.value) {
                is SuccessResult -> callback.onSuccess(RenlaRixUnifiedNativeAdMapper(ad.value, config.nativeAdOptions))
                else -> {
                    // There are two failure shapes. A non-2xx reply, such as the 404 for an
                    // unknown placement, gives an inner ErrorResult, and its BaseError message is
                    // used. An exception while building the ad, such as a JSONException, gives an
                    // outer ErrorResult, so ad is null and the Throwable's text is used.
                    val message = (ad as? ErrorResult)?.value?.message ?: "${(result as ErrorResult).value}"
                    callback.onFailure(AdError(0, message, "com.google.ads.mediation.renlarix"))
                }
            }
        }
    }
}
