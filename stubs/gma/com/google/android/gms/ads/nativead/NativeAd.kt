// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the adapter calls.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

abstract class NativeAd {
    open class Image(val drawable: Drawable?, val uri: Uri?, val scale: Double)
}

class NativeAdOptions
