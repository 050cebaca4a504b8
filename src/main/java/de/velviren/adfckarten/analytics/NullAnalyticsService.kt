/*
 * Implements analytics with an event method that discards every event.
 */
package de.velviren.adfckarten.analytics

class NullAnalyticsService : AnalyticsService {
        override fun event(name: String, value: String?) {
    }
}
