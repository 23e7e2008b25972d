/*
 * Forwards each drag step to a callback after consuming the pointer change.
 */
package ru.dorreren.gradientpuzzle

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumeAllChanges

class GameCardDragMove(
    private val onDrag: (Offset) -> Unit,
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset
    ) {
        // Consuming the change keeps other pointer handlers from also acting on this movement.
        change.consumeAllChanges()
        onDrag(dragAmount)
    }
}
