package de.velviren.adfckarten.map

/**
 * No-op callback for the subscription options shown when navigating to a point.
 */
internal object OsmdroidMapViewControllerNavigateNoOpAction : () -> Unit {
    /**
     * Calling it has no effect and touches no state.
     */
    override fun invoke() {
        /* Nothing */
    }
}
