// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the adapter calls.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)
