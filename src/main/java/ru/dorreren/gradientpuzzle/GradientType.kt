/*
 * Kinds of gradient, with a uniformly random pick among them.
 */
package ru.dorreren.gradientpuzzle

enum class GradientType {
    LINEAR,
    RADIAL;

    companion object {
        fun getRandom(): GradientType = values().random()
    }
}
