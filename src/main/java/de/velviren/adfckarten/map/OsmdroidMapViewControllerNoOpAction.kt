package de.velviren.adfckarten.map

/**
 * No-op callback passed to {@link SubscriptionOptionsViewController}.
 */
internal object OsmdroidMapViewControllerNoOpAction : () -> Unit {
    /**
     * Calling it has no effect and touches no state.
     */
    override fun invoke() {
        /* Nothing */
    }
}
