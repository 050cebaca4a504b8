/*
 * The four ways RowView places a child vertically within the row.
 */
package de.ralrolix.androidutilkotlin.layout

enum class VerticalAlignment {
    Top, Center, Bottom, Fill
}
