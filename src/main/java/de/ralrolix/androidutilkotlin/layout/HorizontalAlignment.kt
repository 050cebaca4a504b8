package de.ralrolix.androidutilkotlin.layout

/**
 * Horizontal alignment options
 */
enum class HorizontalAlignment {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal-based
     * comparisons.
     */
    Left,
    Center,
    Right,
    Fill
};
