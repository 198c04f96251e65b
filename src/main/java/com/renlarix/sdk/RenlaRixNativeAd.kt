/*
 * Represents one native ad parsed from the server's JSON, and loads it. load adds each provider's
 * identifier parameters to the request, fetches it through httpGet and maps a successful body to a
 * new instance. Because construction runs inside the Flow's work, the icon and the main image are
 * downloaded then, off the main thread. Text assets come straight from JSON fields.
 * registerViewForInteraction opens click_url on clicks and sends impression_url at most once per
 * instance, and unregisterViews detaches the click listeners again.
 */
package com.renlarix.sdk

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.network.client.httpGet
import org.json.JSONObject
import java.net.URL

class RenlaRixNativeAd private constructor(private val context: Context, private val json: JSONObject) {
    /**
     * width and height are null when they are missing or not positive.
     */
    class Image(val url: String, val width: Int?, val height: Int?)

    /**
     * optString gives an empty string for a missing key, so a missing field and an empty one both
     * read as null.
     */
    private fun text(name: String) = json.optString(name).ifEmpty { null }

    private fun image(name: String) = json.optJSONObject(name)?.run {
        // The url field is required: getString throws JSONException when it is absent, which fails
        // construction and so the whole load. A missing size reads as 0 and, like any size of 0 or
        // below, becomes null.
        Image(getString("url"), optInt("width").takeIf { it > 0 }, optInt("height").takeIf { it > 0 })
    }

    /**
     * This is a blocking download. Any failure, including a malformed URL, yields null instead of
     * failing the ad.
     */
    private fun fetch(image: Image?) = image?.runCatching { Drawable.createFromStream(URL(url).openStream(), url) }?.getOrNull()

    val iconImage = image("icon")
    /**
     * Property initializers run in declaration order, so each image is parsed before its drawable
     * is fetched.
     */
    val iconDrawable = fetch(iconImage)
    private val mainImage = image("image")
    private val mainImageDrawable = fetch(mainImage)
    private val registeredViews = mutableListOf<View>()
    private var impressionSent = false

    fun hasTitle() = getTitle() != null
    fun getTitle() = text("title")
    fun getDescriptionText() = text("description")
    fun hasCtaButtonText() = getCtaButtonText() != null
    fun getCtaButtonText() = text("cta")
    fun hasSponsoredText() = getSponsoredText() != null
    fun getSponsoredText() = text("sponsored")
    fun hasIcon() = iconImage != null
    fun hasMainVideo() = text("video") != null
    fun getMainImage() = mainImage

    /**
     * Creates a new ImageView on each call. The result is null when the image is absent or its
     * download failed.
     */
    fun getMainImageView(): View? = mainImageDrawable?.let { ImageView(context).apply { setImageDrawable(it) } }

    /**
     * Creates a new VideoView on each call, pointed at the video URL; nothing here starts
     * playback.
     */
    fun getMainVideoView(): View? = text("video")?.let { VideoView(context).apply { setVideoURI(Uri.parse(it)) } }

    fun registerViewForInteraction(container: View, clickableViews: List<View>) {
        // Read once per registration. When click_url is absent, the listeners are still set but do
        // nothing.
        val clickUrl = text("click_url")
        clickableViews.forEach { view ->
            view.setOnClickListener {
                // context need not be an Activity, and starting an activity from a non-Activity
                // context requires FLAG_ACTIVITY_NEW_TASK.
                clickUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
        // Kept so that unregisterViews can remove the listeners. A view registered twice appears
        // twice, and clearing it twice does no harm.
        registeredViews += clickableViews
        val impressionUrl = text("impression_url")
        // impressionSent is set before the request goes out. A second registration therefore sends
        // nothing more, even while the first request is still running. The response is ignored.
        if (!impressionSent && impressionUrl != null) {
            impressionSent = true
            httpGet(impressionUrl).collect {}
        }
    }

    fun unregisterViews() {
        registeredViews.forEach { it.setOnClickListener(null) }
        registeredViews.clear()
    }

    companion object {
        fun load(context: Context, placementId: String) = run {
            // Each provider adds its toHttpParams entries as &key=value with the value
            // URL-encoded. For example, rlx_uid=abc adds "&rlx_uid=abc", and a provider that
            // withholds its ID adds nothing.
            val params = RenlaRix.providers.flatMap { it.toHttpParams().entries }
                .joinToString("") { "&${it.key}=${Uri.encode(it.value)}" }
            // Only a SuccessResult is transformed. JSON parsing and the image downloads happen
            // inside this map, on the collecting worker thread.
            httpGet("${RenlaRix.serverUrl}/native?placement_id=${Uri.encode(placementId)}$params").map {
                when (it) {
                    is SuccessResult -> SuccessResult(RenlaRixNativeAd(context, JSONObject(it.value)))
                    is ErrorResult -> it
                }
            }
        }
    }
}
