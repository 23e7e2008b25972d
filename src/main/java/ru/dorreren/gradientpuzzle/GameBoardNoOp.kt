/*
 * A shared callback that takes no arguments and does nothing.
 */
package ru.dorreren.gradientpuzzle

object GameBoardNoOp : () -> Unit {
    override fun invoke() = Unit
}
