/*
 * Wraps a drawable, its URI and its scale as a Google Mobile Ads NativeAd.Image, passing each
 * through unchanged.
 */
package com.google.ads.mediation.renlarix.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.nativead.NativeAd

class RenlaRixNativeMappedImage(drawable: Drawable, uri: Uri, scale: Double) : NativeAd.Image(drawable, uri, scale)
