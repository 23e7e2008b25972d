/*
 * Four directions a linear gradient can run, with a uniformly random pick among them.
 */
package ru.dorreren.gradientpuzzle

enum class LinearGradientDirection {
    LEFT_TOP_TO_RIGHT_BOTTOM,
    RIGHT_TOP_TO_LEFT_BOTTOM,
    TOP_TO_BOTTOM,
    LEFT_TO_RIGHT;

    companion object {
        fun getRandom(): LinearGradientDirection = values().random()
    }
}
