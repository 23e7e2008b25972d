/*
 * Wraps a view model and sound manager as one drag-end callback that reports the move, then plays
 * a click.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Point

private class GameBoardDragEnd(
    private val viewModel: GameViewModel,
    private val soundManager: SoundManager,
) : (Point, Point?) -> Unit {

    override fun invoke(
        cellPosition: Point,
        point: Point?
    ) {
        viewModel.onDragEnd(cellPosition, point)
        // The click plays whether or not point is null.
        soundManager.playClick()
    }
}

fun GameViewModel.gameBoardDragEnd(soundManager: SoundManager): (Point, Point?) -> Unit =
    GameBoardDragEnd(this, soundManager)
