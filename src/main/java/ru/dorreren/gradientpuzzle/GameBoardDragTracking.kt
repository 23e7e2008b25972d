/*
 * Adds up drag deltas for one board cell and turns the total offset into the grid cell it now
 * overlaps.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Point
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt

class GameBoardDragTracking(
    private val cellSizeInPx: Float,
    private val rowIndex: Int,
    private val columnIndex: Int,
    private val offset: MutableState<Offset>,
    private val overlappedCell: MutableState<Point?>,
) : (Offset) -> Unit {

    override fun invoke(delta: Offset) {
        offset.value += delta
        // Dividing the pixel offset by the cell size and rounding picks the nearest cell. For
        // example, y 130 with 100px cells from row 2 gives round(3.3) = 3.
        val overlappedRow =
            ((offset.value.y / cellSizeInPx) + rowIndex).roundToInt()
        val overlappedColumn =
            ((offset.value.x / cellSizeInPx) + columnIndex).roundToInt()
        // Null means the drag still rests over its own cell.
        overlappedCell.value = if (overlappedRow == rowIndex && overlappedColumn == columnIndex) {
            null
        } else {
            Point(overlappedRow, overlappedColumn)
        }
    }
}
