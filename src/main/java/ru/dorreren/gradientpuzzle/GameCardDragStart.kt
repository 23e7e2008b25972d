/*
 * Starts a card drag by setting the dragged and bring-to-front flags and then calling the
 * callback. The start offset is ignored.
 */
package ru.dorreren.gradientpuzzle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class GameCardDragStart(
    private val onDragStart: () -> Unit,
    private val isDragged: MutableState<Boolean>,
    private val needBringToFront: MutableState<Boolean>,
) : (Offset) -> Unit {

    override fun invoke(startOffset: Offset) {
        isDragged.value = true
        needBringToFront.value = true
        onDragStart()
    }
}
