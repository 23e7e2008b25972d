package ru.dorreren.gradientpuzzle

/**
 * The board as the screen shows it: cells[row][column]. GameState() is the empty board before the
 * first deal.
 */
data class GameState(
    val cells: List<List<Cell>> = emptyList(),
    val rowCount: Int = 0,
    val win: Boolean = false,
)
