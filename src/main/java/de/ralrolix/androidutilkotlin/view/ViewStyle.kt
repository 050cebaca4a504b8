/*
 * Colours that a view offers to its descendants through style().
 */
package de.ralrolix.androidutilkotlin.view

interface ViewStyle {
    val foregroundColor: Int
    val tintColor: Int
}
