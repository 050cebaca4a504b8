/*
 * Forwards analytics events to App Center, attaching any non-null value under the property key
 * "value".
 */
package de.velviren.adfckarten.analytics

import com.microsoft.appcenter.analytics.Analytics

class AppCenterAnalyticsService : AnalyticsService {

    override fun event(name: String, value: String?) {
        if (value != null) {
            Analytics.trackEvent(name, hashMapOf("value" to value))
        } else {
            Analytics.trackEvent(name)
        }
    }
}
