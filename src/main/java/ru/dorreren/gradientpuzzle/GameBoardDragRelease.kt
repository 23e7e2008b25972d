/*
 * Finishes a board cell drag by reporting the cell's own position and the overlapped cell, then
 * resetting the shared drag state.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Point
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class GameBoardDragRelease(
    private val onDragEnd: (Point, Point?) -> Unit,
    private val rowIndex: Int,
    private val columnIndex: Int,
    private val overlappedCell: MutableState<Point?>,
    private val offset: MutableState<Offset>,
) : (Offset) -> Unit {

    override fun invoke(dragOffset: Offset) {
        // The arguments are read before the resets below, so the callback sees the last overlapped
        // cell.
        onDragEnd(
            Point(rowIndex, columnIndex),
            overlappedCell.value
        )
        offset.value = Offset.Zero
        overlappedCell.value = null
    }
}
