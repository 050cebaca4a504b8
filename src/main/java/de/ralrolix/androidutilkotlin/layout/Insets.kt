package de.ralrolix.androidutilkotlin.layout

/**
 * Models the margin spacing of a view in DP
 */
class Insets(
    /**
     * The left margin of the view
     */
    val leftDp: Float = 0f,
    /**
     * The top margin of the view
     */
    val topDp: Float = 0f,
    /**
     * The right margin of the view
     */
    val rightDp: Float = 0f,
    /**
     * The bottom margin of the view
     */
    val bottomDp: Float = 0f
) {
    /**
     * Set all margins to the same value
     */
    constructor(allDp: Float) : this(allDp, allDp, allDp, allDp)

    /**
     * Initialize an [Insets] with the provided init block.
     */
    constructor(init: Builder.() -> Unit) : this(Builder().apply(init))

    /**
     * A mutable form used only by the init-block constructor. Unset margins stay at zero DP.
     */
    class Builder {
        /**
         * The left margin of the view
         */
        var leftDp = 0f

        /**
         * The top margin of the view
         */
        var topDp = 0f

        /**
         * The right margin of the view
         */
        var rightDp = 0f

        /**
         * The bottom margin of the view
         */
        var bottomDp = 0f
    }

    /**
     * Copies the builder's four values at construction, so later changes to the builder don't
     * reach this Insets.
     */
    private constructor(builder: Builder) : this(
        builder.leftDp,
        builder.topDp,
        builder.rightDp,
        builder.bottomDp
    )
}
