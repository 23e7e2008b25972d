/*
 * Checks GameViewModel.onDragEnd and createGradient directly on the view model, with Robolectric
 * supplying the Android classes. Every drop test first waits in dealt() for a board, since
 * onDragEnd acts on the dealt cells. The tests then compare the GameState or its cell grid before
 * and after a drop, or inspect createGradient's answer sets against the tile bitmaps.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** The rules the jobs rest on: GameViewModel.onDragEnd and createGradient's answers. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    /** A view model with a board, dealt on Dispatchers.IO and handed on by the main looper. */
    private fun dealt() = GameViewModel().apply {
        // The deal finishes on another thread, so the loop polls until cells appear, with a
        // thirty-second limit.
        initBoard(300f)
        val end = System.currentTimeMillis() + 30_000
        while (gameState.value.cells.isEmpty()) {
            check(System.currentTimeMillis() < end) { "no board was dealt" }
            // Under Robolectric the main looper runs posted work only when idled, so the dealt
            // state is handed over only here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun dropsWithNoTargetInTheGridLeaveTheBoard() {
        val viewModel = dealt()
        val before = viewModel.gameState.value
        // Null and four points, each one step outside rows or columns 0 to 5, for example (6, 0)
        // past the last row and (0, -1) before the first column.
        for (target in listOf(null, Point(6, 0), Point(0, 6), Point(-1, 0), Point(0, -1))) {
            viewModel.onDragEnd(Point(0, 0), target)
            // assertSame, not assertEquals: a drop like this must not publish even an equal copy
            // of the state.
            assertSame(before, viewModel.gameState.value)
        }
    }

    @Test
    fun aSwapInsideOneRowKeepsBothCards() {
        val viewModel = dealt()
        val before = viewModel.gameState.value.cells
        viewModel.onDragEnd(Point(2, 1), Point(2, 4))
        // Copies the rows and swaps only entries 1 and 4 of row 2, so every other cell must keep
        // its object.
        val expected = before.toMutableList().apply {
            this[2] = before[2].toMutableList().apply { this[1] = before[2][4]; this[4] = before[2][1] }
        }
        assertEquals(expected, viewModel.gameState.value.cells)
    }

    @Test
    fun onlyAFullSolutionWins() {
        val viewModel = dealt()
        // Tiles 0_0 and 5_4 lie in different bands of every gradient: swapped, the board is unsolved.
        viewModel.arrange { row, column ->
            mapOf("0_0" to "5_4", "5_4" to "0_0").getOrDefault("${row}_$column", "${row}_$column")
        }
        // Thirty-four tiles sit at their own places, which is still no win.
        assertFalse(viewModel.gameState.value.win)
        // Swapping the two places back puts every tile at its own tag, and that drop must set win.
        viewModel.onDragEnd(Point(0, 0), Point(5, 4))
        assertTrue(viewModel.gameState.value.win)
    }

    @Test
    fun eachPlaceAcceptsItsOwnTileAndTheTilesOfItsBand() {
        // Rows, columns, the two diagonals of the linear directions, and one tile a band (radial).
        val bands = listOf<(Int, Int) -> Int>(
            { row, _ -> row }, { _, column -> column }, { row, column -> row + column },
            { row, column -> column - row }, { row, column -> row * 6 + column })
        // Reads the colour at the middle pixel of a tile's bitmap.
        fun centre(bitmap: ImageBitmap) = bitmap.asAndroidBitmap().run { getPixel(width / 2, height / 2) }
        // Alike means each of red, green and blue differ by at most 2, so 0xFF102030 and
        // 0xFF112232 are alike.
        fun alike(a: Int, b: Int) = listOf(Color::red, Color::green, Color::blue).all { abs(it(a) - it(b)) <= 2 }
        repeat(20) {
            val data = createGradient(300f, 6)
            // Cell's component functions give (bitmap, tag); a map size of 36 also proves that no
            // tag repeats.
            val tiles = data.gradient.flatten().associate { (bitmap, tag) -> tag to bitmap }
            assertEquals(36, tiles.size)
            // single fails unless exactly one band rule fits all 36 places. Under rows, place 14
            // is row 2, column 2, and its answer must be exactly the tags 2_0 to 2_5.
            bands.single { band ->
                (0 until 36).all { place ->
                    val row = place / 6
                    val column = place % 6
                    data.answer[row][column] == tiles.keys.filter { tag ->
                        val (r, c) = tag.split('_').map(String::toInt)
                        band(r, c) == band(row, column)
                    }.toSet()
                }
            }
            // For each place, its own tag must be accepted, and every accepted tile's centre must
            // be alike the centre of its own tile.
            data.answer.forEachIndexed { row, sets ->
                sets.forEachIndexed { column, accepted ->
                    val own = tiles.getValue("${row}_$column")
                    assertTrue("${row}_$column" in accepted)
                    assertTrue(accepted.all { alike(centre(own), centre(tiles.getValue(it))) })
                }
            }
        }
    }
}
