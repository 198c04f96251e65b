/*
 * Keeps one external user identifier for a provider subclass and exposes it as an HTTP parameter.
 * It can restore the identifier from stored prefs, fetch it over HTTP, or take a value set
 * directly by the caller. handleSdkStateChanged restores any stored value and then decides whether
 * to call refreshIdentifier. refreshIdentifier compares a SHA-1 of the current request params with
 * validParamsHash and checks the age of the identifier, then either skips the request or sends
 * one. A response is applied only if it belongs to the latest request sent. Refreshes run only in
 * the foreground: one requested in the background is recorded in refreshWhenGoesToForeground and
 * replayed on return, and taskRunner repeats refreshIdentifier periodically.
 */
package com.renlarix.sdk.identity

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.internal.IntervalTaskRunner
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.network.client.HttpError
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

/**
 * Subclasses supply the timer delay, the age threshold, the request params, the request flow, the
 * HTTP param name and the permission check used by the refresh logic below.
 */
internal abstract class BaseProvider : ExtendedUserIdProvider, ApplicationLifecycle {

    protected abstract val TAG: String

    protected abstract val refreshTimerDelayMillis: Long
    protected abstract val refreshThresholdMillis: Long
    protected abstract fun identifierRequestUrl(params: List<String>): String?
    protected abstract fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>>
    protected abstract val freshRequestParams: List<String>
    protected abstract val httpParamName: String
    protected abstract fun isAllowedToSendRequest(): Boolean

    /**
     * Raw stored value; outside code reads it through getUserIdentifier, which hides it while the
     * vendor is disabled.
     */
    private var userIdentifier: String? = null
    override var mode: ExtendedUserIdProviderMode = ExtendedUserIdProviderMode.MANAGED
        protected set(value) {
            logDebug(this, "Change $TAG Provider Mode from $field to $value")
            field = value
        }
    /**
     * Hash of the params behind the last successful MANAGED fetch, or the one loaded from prefs.
     * While it is empty, refreshIdentifier never treats the identifier as valid.
     */
    var validParamsHash: String = ""
        private set

    override fun isEnabled(): Boolean {
        return !PrivacyCenter.isSdkLimitedToSendUserData() &&
                PrivacyCenter.isVendorEnabled(providerType.vendorPartner)
    }

    protected fun setUserIdentifier(userIdentifier: String?) {
        this.userIdentifier = userIdentifier
    }

    /**
     * Returns null while disabled but keeps the stored value, so it shows again once the vendor is
     * re-enabled.
     */
    fun getUserIdentifier(): String? {
        return if (isEnabled()) {
            userIdentifier
        } else {
            null
        }
    }

    /**
     * Set when a refresh is wanted while the app is in the background; onApplicationInForeground
     * clears it and refreshes.
     */
    protected var refreshWhenGoesToForeground = false
    /**
     * Timestamp of the most recent request sent; responses to earlier requests are ignored by
     * comparing against it.
     */
    protected var lastRequestTimestamp: Long? = null

    /**
     * Returns a single-entry map keyed by httpParamName, or an empty map when there is no
     * identifier or the vendor is disabled.
     */
    override fun toHttpParams(): Map<String, String> {
        return getUserIdentifier()?.let { mapOf(httpParamName to it) } ?: emptyMap()
    }

    override fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>) {
        if (!isEnabled()) {
            logDebug(this, "Vendor $TAG is disabled and can't handle config change with signals: $signals")
            return
        }

        logDebug(this, "SDK config has been changed with signals: $signals, check a $TAG identifier.")
        // Restores from prefs only when nothing is held in memory, so a value already in memory is
        // not overwritten.
        if (getUserIdentifier() == null) {
            loadExtUserIdFromPrefs(this)?.let {
                mode = it.first
                validParamsHash = it.third
                logDebug(
                    this,
                    "$TAG identifier has been loaded: ${it.second.firstOrNull()} with params hash: $validParamsHash"
                )
                // Only the first element of the stored list is used as the identifier.
                userIdentifier = it.second.firstOrNull()

                onIdentifierUpdated(this)
            }
        }

        if (!isAllowedToSendRequest()) {
            logDebug(this, "$TAG is not allowed to refresh identifier from server")
            return
        }

        val containsAtLeastOne = hasAtLeastOneTriggerSignal(this, signals)
        if (!containsAtLeastOne) {
            logDebug(
                this,
                "$TAG will not refresh identifier because requested signals are not a trigger signals. " +
                        "Requested signals: $signals, " +
                        "trigger signals: $triggerSignals"
            )
            return
        }

        // In the background the refresh is deferred rather than dropped.
        if (!isInForeground) {
            refreshWhenGoesToForeground = true
            return
        }

        refreshIdentifier()
    }

    internal fun refreshIdentifier() {
        if (!isInForeground) {
            return
        }
        logDebug(this, "---\n$TAG requested to refresh an identifier")
        // Resets the periodic timer first; it is started again after the skip below or after the
        // response arrives.
        taskRunner.reset()

        if (!isAllowedToSendRequest()) {
            logDebug(this, "$TAG is not allowed to send http request. Current mode is $mode.")
            return
        }

        val freshRequestParams = freshRequestParams
        val paramsSha1 = getParamsSha1(freshRequestParams)

        // If the identifier is outdated, a request is forced even when the params hash matches.
        val forceRefresh = identifierIsOutdated(this, refreshThresholdMillis)
        val alreadyHaveValidIdentifier = validParamsHash.isNotEmpty() && (
                validParamsHash == paramsSha1
                )

        // Example: params ["a","b"] hash as "a&b". If validParamsHash equals that hash and the
        // identifier is not outdated, no request is sent and only the timer restarts.
        if (!forceRefresh && alreadyHaveValidIdentifier) {
            logDebug(
                this,
                "$TAG has already valid identifier for params: $freshRequestParams. " +
                        "Params hash matches and is: $validParamsHash"
            )
            globalHandler.post(object : Runnable {
                override fun run() {
                    taskRunner.start()
                }
            })
            return
        } else if (forceRefresh) {
            logDebug(this, "$TAG identifier is outdated and will be forced to refresh")
        }

        // Kept in a local so the callback can tell whether a newer request was sent meanwhile.
        val currentRequestTimestamp: Long = System.currentTimeMillis()
        lastRequestTimestamp = currentRequestTimestamp
        logDebug(this, "Send $TAG Http Request")
        apiRequestFlow(freshRequestParams).collect(object : FlowCollector<Either<BaseError, String>> {
            override fun emit(result: Either<Throwable, Either<BaseError, String>>) {
                // Converts an outer Throwable into a BaseError carrying its text, so both failure
                // kinds take the same error path.
                val tokenResult = when (result) {
                    is SuccessResult -> result.value
                    is ErrorResult -> ErrorResult(BaseError("${result.value}"))
                }
                // Check that this is the last request, and we still need this ID
                if (lastRequestTimestamp != null && currentRequestTimestamp == lastRequestTimestamp && isAllowedToSendRequest()) {
                    if (tokenResult is ErrorResult) {
                        onNewUserIdentifierError(tokenResult.value)
                    } else if (tokenResult is SuccessResult) {
                        validParamsHash = paramsSha1
                        onNewUserIdentifierReceived(
                            ExtendedUserIdProviderMode.MANAGED,
                            tokenResult.value,
                            paramsSha1
                        )
                    }
                    // A stale response falls outside this block, so it never restarts the timer or
                    // sets the deferred flag.
                    if (isInForeground) {
                        taskRunner.start()
                    } else {
                        refreshWhenGoesToForeground = true
                    }
                }
            }
        })
    }

    /**
     * Updates memory, notifies, then persists mode, value and hash. Any exception is logged and
     * not rethrown.
     */
    private fun onNewUserIdentifierReceived(
        providerMode: ExtendedUserIdProviderMode,
        userIdentifier: String,
        paramsSha1: String
    ) {
        try {
            logDebug(
                this,
                "Received new $TAG identifier in mode $providerMode. Identifier value: $userIdentifier"
            )

            this.userIdentifier = userIdentifier
            onIdentifierUpdated(this)

            storeExtUserIdInPrefs(
                this,
                providerMode,
                userIdentifier,
                paramsSha1
            )
        } catch (ex: Throwable) {
            StabilityHelper.logException("[Automatically caught]", ex)
        }
    }

    private fun onNewUserIdentifierError(error: BaseError) {
        // `when` takes the first matching branch, so ConnectionError is checked before the general
        // HttpError case.
        when (error) {
            is HttpError.ConnectionError -> {
                logDebug(
                    this,
                    "Can't update $TAG identifier due to network error with status code " +
                            "${error.statusCode} and message: ${error.message}"
                )
            }

            is HttpError -> {
                logDebug(this, "Can't update $TAG identifier due to network error: ${error.message}")
            }

            else -> {
                logDebug(this, "Can't update $TAG identifier due to error: ${error.message}")
            }
        }
    }

    /**
     * An empty value in DIRECT mode returns to MANAGED: it clears memory and prefs, notifies, and
     * fetches again. An empty value in MANAGED mode is ignored. A non-empty value switches to
     * DIRECT and is stored with an empty params hash.
     */
    override fun setDirectUserIdValue(value: String) {
        if (!isEnabled()) {
            logDebug(this, "Vendor $TAG is disabled and can't be changed direct user ID to: $value")
            return
        }

        logDebug(this, "Set direct UserId value for $TAG: $value")

        try {
            if (value.isEmpty()) {
                if (mode == ExtendedUserIdProviderMode.MANAGED) {
                    return
                }
                logDebug(this, "A UserId value is an empty string. Switch Provider Mode to MANAGED")
                userIdentifier = null
                mode = ExtendedUserIdProviderMode.MANAGED

                clearExtUserIdFromPrefs(this)
                onIdentifierUpdated(this)
                refreshIdentifier()
            } else {
                logDebug(this, "Apply $TAG new identifier and switch to a DIRECT Mode. New identifier: $value")
                mode = ExtendedUserIdProviderMode.DIRECT
                // Stops the periodic timer so it does not start a server refresh while the value
                // is set directly.
                taskRunner.reset()
                onNewUserIdentifierReceived(
                    ExtendedUserIdProviderMode.DIRECT,
                    value,
                    ""
                )
            }
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
        }
    }

    override fun getUserIdValueOrNull(): String? {
        return getUserIdentifier()
    }

    // region Task Runner
    override fun onApplicationInBackground() {
        isInForeground = false
    }

    /**
     * Foreground state is recorded before the enabled check, so it stays accurate even while
     * disabled.
     */
    override fun onApplicationInForeground() {
        isInForeground = true
        if (!isEnabled()) {
            return
        }

        if (refreshWhenGoesToForeground) {
            refreshWhenGoesToForeground = false
            // Posted to globalHandler instead of being called inline from the lifecycle callback.
            globalHandler.post(object : Runnable {
                override fun run() {
                    refreshIdentifier()
                }
            })
        }
    }

    protected var isInForeground = true
    /**
     * Lazy, so refreshTimerDelayMillis is read after subclass initialization. During base-class
     * construction the overriding property would not be set yet.
     */
    protected val taskRunner: IntervalTaskRunner by lazy {
        IntervalTaskRunner(
            context,
            refreshTimerDelayMillis,
            false,
            ::refreshIdentifier
        ).apply {
            setRunInBackground(false)
        }
    }

    private fun getParamsSha1(freshRequestParams: List<String>): String {
        val params = freshRequestParams.joinToString("&")
        // If Crypto.sha1 returns null, the joined string itself serves as the hash, for example
        // "x&y" for ["x","y"].
        return Crypto.sha1(params) ?: params
    }
    // endregion
}
