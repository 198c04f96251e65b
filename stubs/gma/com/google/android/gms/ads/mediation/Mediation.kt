// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the adapter calls.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

abstract class Adapter {
    /**
     * This stub's default does nothing, whereas the Google Mobile Ads Adapter's default reports
     * failure to the callback when a subclass does not override it.
     */
    open fun loadNativeAd(
        config: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {}
}

class MediationNativeAdConfiguration(
    val context: Context,
    val serverParameters: Bundle,
    val nativeAdOptions: NativeAdOptions
)

interface MediationAdLoadCallback<A, C> {
    fun onSuccess(ad: A): C
    fun onFailure(error: AdError)
}

interface MediationNativeAdCallback

open class UnifiedNativeAdMapper {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var advertiser: String? = null
    var icon: NativeAd.Image? = null
    var mediaContentAspectRatio = 0f
    var hasVideoContent = false
        private set
    var mediaView: View? = null
        private set
    var overrideClickHandling = false
        private set
    var overrideImpressionRecording = false
        private set

    fun setHasVideoContent(value: Boolean) { hasVideoContent = value }
    fun setMediaView(view: View) { mediaView = view }
    fun setOverrideClickHandling(value: Boolean) { overrideClickHandling = value }
    fun setOverrideImpressionRecording(value: Boolean) { overrideImpressionRecording = value }

    open fun trackViews(containerView: View, clickableAssetViews: Map<String, View>, nonClickableAssetViews: Map<String, View>) {}
    open fun untrackView(view: View) {}
}
