package ru.dorreren.gradientpuzzle

import android.graphics.Point
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** MainActivity under Robolectric, driven through what its screen shows. */
typealias GameRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val GameRule.viewModel: GameViewModel get() = ViewModelProvider(activity)[GameViewModel::class.java]

/** The board: the one clickable node with no text, in the merged tree or the unmerged one. */
fun GameRule.board(unmerged: Boolean = false) = onNode(
    hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        !hasAnyDescendant(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)),
    unmerged
)

/** Presses Play and waits for the board, which is dealt on Dispatchers.IO. */
fun GameRule.play(): GameState {
    onNodeWithText("Play").performClick()
    waitUntil(30_000) { viewModel.gameState.value.cells.isNotEmpty() }
    return viewModel.gameState.value
}

/** A finger down on card [row][column], moved by cells (in cell sizes) in ten small steps, and up. */
fun GameRule.drag(row: Int, column: Int, cells: Offset) {
    board().performTouchInput {
        val cell = width / 6f
        down(Offset((column + .5f) * cell, (row + .5f) * cell))
        repeat(10) { moveBy(cells * (cell / 10)) }
        up()
    }
    waitForIdle()
}

/** Swaps cards with onDragEnd, as drops do, until cell [row][column] holds the tag tagAt(row, column). */
fun GameViewModel.arrange(tagAt: (Int, Int) -> String) {
    for (row in 0 until 6) for (column in 0 until 6) {
        val cells = gameState.value.cells
        val from = cells.indices.firstNotNullOf { r ->
            cells[r].indexOfFirst { it.tag == tagAt(row, column) }.takeIf { it >= 0 }?.let { Point(r, it) }
        }
        onDragEnd(Point(row, column), from)
    }
}
