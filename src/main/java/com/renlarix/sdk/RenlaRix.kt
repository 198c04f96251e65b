/*
 * Holds the SDK's process-wide state: the server base URL, the application context, the identifier
 * providers and whether the app is in foreground. initialize must run first, since it sets the
 * context, creates the single RenlaRixIdProvider, counts started activities to track foreground
 * state and sends SDK_INITIALIZED to the providers. Afterwards setExtendedUserId routes a
 * caller-supplied ID to matching providers, and each foreground change is relayed to every
 * provider.
 */
package com.renlarix.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.renlarix.sdk.identity.BaseProvider
import com.renlarix.sdk.identity.ExtendedUserIdProviderType
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import com.renlarix.sdk.identity.RenlaRixIdProvider

object RenlaRix {
    /**
     * Read each time a URL is built, so a new value affects only later requests.
     */
    var serverUrl = "https://api.renlarix.com"

    /**
     * Reading this before initialize throws; PrivacyCenter reads its preferences through it.
     */
    internal lateinit var context: Context
    internal var providers: List<BaseProvider> = emptyList()
    internal var isInForeground = true
    private var startedActivities = 0

    fun initialize(context: Context) {
        val app = context.applicationContext as Application
        // The same application a second time is a no-op, so its lifecycle callbacks are registered
        // once and the providers keep their state. A different application replaces the context,
        // counters and providers.
        if (this::context.isInitialized && this.context === app) return
        this.context = app
        isInForeground = true
        startedActivities = 0
        providers = listOf(RenlaRixIdProvider(app))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the step from 0 to 1 started activities signals foreground; with two
                // activities, the second start changes nothing.
                if (startedActivities++ == 0) setForeground(true)
            }

            override fun onActivityStopped(activity: Activity) {
                // Only the drop back to 0 signals background. Moving between activities stays in
                // foreground, because Android starts the next activity before it stops the
                // previous one.
                if (--startedActivities == 0) setForeground(false)
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        providers.forEach { it.handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_INITIALIZED)) }
    }

    fun setExtendedUserId(type: ExtendedUserIdProviderType, value: String) {
        // Only providers of the given type receive the value; when none match, nothing happens.
        providers.filter { it.providerType == type }.forEach { it.setDirectUserIdValue(value) }
    }

    private fun setForeground(foreground: Boolean) {
        isInForeground = foreground
        providers.forEach { if (foreground) it.onApplicationInForeground() else it.onApplicationInBackground() }
    }
}
