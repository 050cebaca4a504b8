package de.ralrolix.androidutilkotlin

/**
 * Interface for something that can be dismissed, for example a dialog.
 */
interface Dismissable {
    /**
     * No result is returned, so callers cannot tell whether anything was dismissed.
     */
    fun dismiss()
}
