package com.google.ads.mediation.renlarix.nativead

import android.net.Uri
import android.view.View

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.renlarix.sdk.RenlaRixNativeAd

class RenlaRixUnifiedNativeAdMapper(
    private val nativeAd: RenlaRixNativeAd,
    admobNativeAdOptions: NativeAdOptions
) : UnifiedNativeAdMapper() {

    /**
     * This is read once so the init block and trackViews agree on whether the media is video.
     */
    private val isMediaViewVideo = nativeAd.hasMainVideo()

    init {
        body = nativeAd.getDescriptionText()

        if (nativeAd.hasTitle()) {
            headline = nativeAd.getTitle()
        }

        if (nativeAd.hasCtaButtonText()) {
            callToAction = nativeAd.getCtaButtonText()
        }

        if (nativeAd.hasIcon()) {
            val drawable = nativeAd.iconDrawable
            val url = nativeAd.iconImage?.url

            // The icon is only mapped when both its drawable and its URL are available
            if (drawable != null && url != null) {
                this.icon = RenlaRixNativeMappedImage(
                    drawable,
                    Uri.parse(url),
                    1.0
                )
            }
        }

        if (nativeAd.hasSponsoredText()) {
            advertiser = nativeAd.getSponsoredText()
        }

        val mediaView = when {
            isMediaViewVideo -> {
                setHasVideoContent(true)
                nativeAd.getMainVideoView()
            }
            else -> {
                nativeAd.getMainImage()?.let {
                    val width = it.width
                    val height = it.height

                    if (width != null && height != null) {
                        // The ratio is width over height, so a 1200 x 628 image gives about 1.91.
                        // It is left unset when either dimension is missing.
                        mediaContentAspectRatio = width.toFloat() / height.toFloat()
                    }
                }

                nativeAd.getMainImageView()
            }
        }

        if (mediaView != null) {
            setMediaView(mediaView)
        }

        // With both overrides set, the Google Mobile Ads SDK does not record clicks or impressions
        // itself, so the RenlaRix SDK must report them through the views registered in
        // trackViews.
        setOverrideClickHandling(true)
        setOverrideImpressionRecording(true)
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: Map<String, View>,
        nonClickableAssetViews: Map<String, View>
    ) {
        // When the media view shows a video, the media asset ("3010") is not registered as clickable
        val clickableViews = clickableAssetViews
            .filter { !isMediaViewVideo || it.key != "3010" }
            .map { it.value }

        nativeAd.registerViewForInteraction(containerView, clickableViews)
    }

    override fun untrackView(view: View) {
        // The passed view is ignored and every view registered with the native ad is released.
        nativeAd.unregisterViews()
    }
}
