/*
 * Robolectric tests drive the SDK and the mediation adapter against a local StubServer, counting
 * its requests by path. They check identifier storage, consent handling, foreground deferral and
 * ad assets. Network work runs on real threads while results are posted to the paused main looper,
 * so waitUntil and settle idle that looper to let the callbacks run.
 */
package com.renlarix

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.*
import com.google.ads.mediation.renlarix.RenlaRixMediationAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.*
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode.*
import com.renlarix.sdk.identity.ExtendedUserIdProviderType.RENLARIX
import com.renlarix.sdk.identity.IdentifierUpdateSignal.SDK_INITIALIZED
import com.renlarix.sdk.identity.RenlaRixIdProvider
import com.renlarix.stub.StubServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Polls for up to 5 seconds, idling the main looper each round so that posted Flow results are
 * delivered. It then asserts the condition, so a timeout fails the test.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}

fun startServer() = StubServer().apply {
    // The image URL asks the stub for a PNG of w by h pixels; 1200 by 628 gives the 1.91 ratio
    // checked later.
    fun image(w: Int, h: Int) = """{"url":"$url/image?w=$w&h=$h","width":$w,"height":$h}"""
    val links = """"click_url":"https://example.com/click","impression_url":"$url/impression""""
    ads["image"] = """{"title":"Title","description":"Body","cta":"Install","sponsored":"Acme",
        "icon":${image(64, 64)},"image":${image(1200, 628)},$links}"""
    ads["video"] = """{"title":"Title","video":"$url/video.mp4",$links}"""
    // Has no title, icon or image, for the missing-asset test.
    ads["bare"] = """{"description":"Body",$links}"""
    // Points the SDK at this server before any ad or identifier URL is built.
    RenlaRix.serverUrl = url
}

fun loadNativeAd(context: Context, placementId: String): Any {
    var result: Any? = null
    val config = MediationNativeAdConfiguration(context, Bundle().apply { putString("placement_id", placementId) }, NativeAdOptions())
    RenlaRixMediationAdapter().loadNativeAd(config, object : MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> {
        // onSuccess must return a callback, and an empty one suffices here.
        override fun onSuccess(ad: UnifiedNativeAdMapper) = object : MediationNativeAdCallback {}.also { result = ad }
        override fun onFailure(error: AdError) = run { result = error }
    })
    waitUntil { result != null }
    return result!!
}

@RunWith(RobolectricTestRunner::class)
class RenlaRixTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own server.
     */
    private val server = startServer()
    private val app = RuntimeEnvironment.getApplication()
    private val tcf = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The identifier helpers' preference file, which the tests inspect and alter directly.
     */
    private val stored = app.getSharedPreferences("renlarix_identity", Context.MODE_PRIVATE)
    /**
     * single() also asserts that exactly one provider exists.
     */
    private val provider get() = RenlaRix.providers.single()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Each read consumes the next started-activity intent, so a read with no new click returns
     * null.
     */
    private val opened get() = shadowOf(app).nextStartedActivity?.dataString

    @After
    fun tearDown() = server.stop()

    private fun start(): String {
        RenlaRix.initialize(app)
        // Waits for the first identifier request, sent on SDK_INITIALIZED, to finish.
        waitUntil { provider.getUserIdValueOrNull() != null }
        return provider.getUserIdValueOrNull()!!
    }

    /** Gives a request that should not be sent the time to reach the server. */
    private fun settle() {
        Thread.sleep(200)
        looper.idle()
    }

    /**
     * A new TCF string changes the provider's request parameters, so the tests use it to make the
     * next request differ from the last one.
     */
    private fun changeConsent() = tcf.edit().putString("IABTCF_TCString", "CONSENT2").commit()

    @Test
    fun initializeFetchesStoresAndReloadsIdentifier() {
        val id = start()
        assertEquals(mapOf("rlx_uid" to id), provider.toHttpParams())
        // A fresh provider must pick up the stored ID when it receives SDK_INITIALIZED.
        val reloaded = RenlaRixIdProvider(app)
        reloaded.handleSdkStateChanged(setOf(SDK_INITIALIZED))
        assertEquals(id, reloaded.getUserIdValueOrNull())
    }

    @Test
    fun refreshSendsOnlyWhenParamsChangedOrOutdated() {
        val first = start()
        // The parameters are unchanged and the identifier is fresh, so this refresh must not reach
        // the server.
        provider.refreshIdentifier()
        settle()
        assertEquals(1, server.count("/id"))
        changeConsent()
        provider.refreshIdentifier()
        waitUntil { provider.getUserIdValueOrNull() != first }
        // A stored time of 0 makes the identifier outdated. Idling one hour fires the refresh
        // timer, which gives the third request.
        stored.edit().putString("RENLARIX_time", "0").commit()
        looper.idleFor(Duration.ofHours(1))
        waitUntil { server.count("/id") == 3 }
    }

    @Test
    fun directIdentifierAndBackToManaged() {
        start()
        RenlaRix.setExtendedUserId(RENLARIX, "abc")
        assertEquals(DIRECT, provider.mode)
        assertEquals("abc", provider.getUserIdValueOrNull())
        // Duration.ZERO means nothing is queued on the main looper, so no refresh timer remains in
        // DIRECT mode.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        // An empty value returns to MANAGED, clears every stored entry and leads to a new fetch.
        RenlaRix.setExtendedUserId(RENLARIX, "")
        assertEquals(MANAGED, provider.mode)
        assertTrue(stored.all.isEmpty())
        waitUntil { provider.getUserIdValueOrNull() != null }
        // A second empty value while already MANAGED must not fetch again, so the count stays at
        // 2.
        RenlaRix.setExtendedUserId(RENLARIX, "")
        settle()
        assertEquals(2, server.count("/id"))
    }

    @Test
    fun privacyHidesIdentifierAndBlocksRequests() {
        val id = start()
        // GDPR applies and purpose 1 is consented, but no vendor consent string exists, so the ID
        // is hidden.
        tcf.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1").commit()
        changeConsent()
        assertNull(provider.getUserIdValueOrNull())
        assertTrue(provider.toHttpParams().isEmpty())
        // A provider hidden by consent must send nothing, even with new parameters.
        provider.refreshIdentifier()
        settle()
        assertEquals(1, server.count("/id"))
        // Granting vendor 1 shows the same ID again, so it was kept while hidden.
        tcf.edit().putString("IABTCF_VendorConsents", "1").commit()
        assertEquals(id, provider.getUserIdValueOrNull())
        // Withdrawing purpose 1 hides the ID again, even with vendor consent.
        tcf.edit().putString("IABTCF_PurposeConsents", "0").commit()
        assertNull(provider.getUserIdValueOrNull())
    }

    @Test
    fun backgroundDefersRequestUntilForeground() {
        start()
        // Starting and stopping the only activity moves the SDK to background through the
        // lifecycle counter.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        changeConsent()
        provider.handleSdkStateChanged(setOf(SDK_INITIALIZED))
        settle()
        assertEquals(1, server.count("/id"))
        // Returning to foreground must send the request that was held back.
        activity.start()
        waitUntil { server.count("/id") == 2 }
    }

    @Test
    fun serverErrorIsLoggedAndKeepsIdentifier() {
        val id = start()
        server.idStatus = 500
        changeConsent()
        provider.refreshIdentifier()
        // The error is only logged, and the previous ID stays in place.
        waitUntil { ShadowLog.getLogs().any { "status code 500" in it.msg } }
        assertEquals(id, provider.getUserIdValueOrNull())
        // Port 70000 is outside the valid range, so the request fails before connecting, and the
        // logged text contains "port out".
        RenlaRix.serverUrl = "http://127.0.0.1:70000"
        provider.refreshIdentifier()
        waitUntil { ShadowLog.getLogs().any { "port out" in it.msg } }
        // A refresh timer is still queued after both failures.
        assertNotEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    private fun load(placementId: String) = loadNativeAd(app, placementId) as UnifiedNativeAdMapper

    @Test
    fun imageAdMapsAllAssets() {
        start()
        val ad = load("image")
        assertEquals(listOf("Title", "Body", "Install", "Acme"), listOf(ad.headline, ad.body, ad.callToAction, ad.advertiser))
        assertNotNull(ad.icon!!.drawable)
        assertEquals("${server.url}/image?w=64&h=64", ad.icon!!.uri.toString())
        // 1200 / 628 ≈ 1.91.
        assertEquals(1.91f, ad.mediaContentAspectRatio, 0.01f)
        assertTrue(ad.mediaView is ImageView && !ad.hasVideoContent)
        assertTrue(ad.overrideClickHandling && ad.overrideImpressionRecording)
        // The ad request carries the identifier as rlx_uid right after placement_id.
        assertTrue(server.requests.any { it.startsWith("/native?placement_id=image&rlx_uid=") })
    }

    @Test
    fun videoAdTracksClicksAndImpression() {
        val ad = load("video")
        assertTrue(ad.mediaView is VideoView && ad.hasVideoContent)
        val (headline, media) = List(2) { View(app) }
        // Registering twice must still send only one impression.
        repeat(2) { ad.trackViews(FrameLayout(app), mapOf("3001" to headline, "3010" to media), emptyMap()) }
        // Clicking the media view opens nothing, while clicking the headline opens click_url.
        media.performClick()
        assertNull(opened)
        headline.performClick()
        assertEquals("https://example.com/click", opened)
        waitUntil { server.count("/impression") == 1 }
        // settle gives a second impression request time to arrive; the count must stay at 1.
        settle()
        assertEquals(1, server.count("/impression"))
    }

    @Test
    fun missingAssetsAndUnknownPlacement() {
        val ad = load("bare")
        assertNull(ad.headline ?: ad.icon)
        // The stub answers an unknown placement with 404, which reaches the host as an AdError.
        assertTrue(loadNativeAd(app, "none") is AdError)
    }

    @Test
    fun untrackViewReleasesViews() {
        val ad = load("image")
        val views = List(2) { View(app) }
        ad.trackViews(FrameLayout(app), mapOf("3001" to views[0], "3004" to views[1]), emptyMap())
        views[1].performClick()
        assertEquals("https://example.com/click", opened)
        // Untracking one view releases both: after this, neither click opens anything.
        ad.untrackView(views[0])
        views.forEach { it.performClick() }
        assertNull(opened)
    }
}

/** The Google Mobile Ads SDK's part, played against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AdMobHostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = startServer()
        // Prints each placement's mapped assets and what each asset click opens, before and after
        // untrackView; it asserts nothing.
        for (placement in listOf("image", "video", "none")) {
            val ad = loadNativeAd(app, placement)
            if (ad is AdError) println("$placement: onFailure(${ad.message})")
            if (ad !is UnifiedNativeAdMapper) continue
            println(with(ad) { "$placement: $headline | $body | $callToAction | $advertiser | icon ${icon?.uri} | " +
                "ratio $mediaContentAspectRatio | video $hasVideoContent | ${mediaView?.javaClass?.simpleName}" })
            val assets = mapOf("3001" to View(app), "3010" to View(app))
            ad.trackViews(FrameLayout(app), assets, emptyMap())
            // untrackView runs at the end of each round, so the second round shows the clicks
            // after release.
            for (round in listOf("tracked", "untracked")) {
                assets.forEach { (id, view) -> view.performClick(); println("  $round: $id opens ${shadowOf(app).nextStartedActivity?.data}") }
                ad.untrackView(assets.getValue("3001"))
            }
        }
        server.stop()
    }
}
