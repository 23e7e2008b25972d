/*
 * Ends a card drag by clearing the dragged flag and passing the offset fixed at construction, not
 * a live one.
 */
package ru.dorreren.gradientpuzzle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class GameCardDragEnd(
    private val onDragEnd: (Offset) -> Unit,
    private val offset: Offset,
    private val isDragged: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        isDragged.value = false
        onDragEnd(offset)
    }
}
