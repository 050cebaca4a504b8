package de.velviren.adfckarten.analytics

interface AnalyticsService {

    /**
     * Send an event
     *
     * @param name  Name of the event. To separate name components use dots ("."). Not nil.
     * @param value Optional value of the event. May be nil.
     */
    fun event(name: String, value: String? = null)

    /**
     * Report error with optional message of the error.
     *
     * @param key     Key of the error (no "error." prefix necessary)
     * @param message Optional message of the error. May be nil.
     */
    fun error(key: String, message: String?) {
        // The key gets an "error." prefix; passing a key that already starts with "error." doubles
        // it.
        event("error." + key, message)
    }

    /**
     * Report a shown view.
     *
     * @param name  Name of the view (no "view." prefix necessary)
     * @param value Optional value of the event. May be nil.
     */
    fun viewShown(name: String, value: String? = null) {
        // The name gets a "view." prefix, the same way error keys get "error.".
        event("view.$name", value)
    }
}
