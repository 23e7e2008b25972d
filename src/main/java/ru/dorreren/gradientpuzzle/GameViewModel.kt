/*
 * Holds the puzzle's screen and board state as flows for the UI to observe. initBoard must supply
 * a size before restart does anything. restart then builds a gradient grid off the main thread,
 * stores its answer and emits a fresh board. onDragEnd swaps two cells and sets win once check
 * finds every tag accepted. check reads answer, so it needs a finished restart first.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Point
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GameViewModel : ViewModel() {

    private val _gameState = MutableStateFlow(GameState())
    val gameState: StateFlow<GameState> get() = _gameState

    private val _appState: MutableStateFlow<AppState> = MutableStateFlow(AppState.Menu)
    val appState: StateFlow<AppState> get() = _appState

    val hasNoAds = MutableStateFlow(false)

    private val rowCount = 6
    /**
     * Accepted tags for each row and column, set only by restart; reading it earlier throws
     * IllegalStateException.
     */
    private var answer: List<List<Set<String>>> by Delegates.notNull()
    private var size: Float? = null

    fun onPlayClick() {
        _appState.value = AppState.Game
    }

    fun initBoard(size: Float) {
        // Only the first call starts a game; later calls just keep the size for the next restart.
        if (this.size == null) {
            this.size = size
            restart()
        }
        this.size = size
    }

    fun restart() {
        size ?: return
        viewModelScope.launch {
            // Gradient generation and the emit run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val data: GradientData = createGradient(size!!, rowCount)
                answer = data.answer
                val newGameState = GameState(
                    data.gradient.map { it.map { (bitmap, tag) -> Cell(bitmap, tag) } },
                    rowCount
                )
                _gameState.emit(newGameState)
            }
        }
    }

    fun onDragEnd(cellPosition: Point, overlappedCellPosition: Point?) {
        viewModelScope.launch {
            // A drop with no target, or off the 6×6 grid (for example x = 6 or y = -1), re-emits
            // the current state unchanged.
            val newGameState: GameState = if (overlappedCellPosition != null &&
                overlappedCellPosition.x < rowCount &&
                overlappedCellPosition.y < rowCount &&
                overlappedCellPosition.x >= 0 &&
                overlappedCellPosition.y >= 0
            ) {
                var temp = gameState.value
                // Rows are copied before set, so the previous state's lists stay untouched.
                val list = gameState.value.cells.toMutableList()
                val cellFrom = list[cellPosition.x][cellPosition.y]
                val cellTo = list[overlappedCellPosition.x][overlappedCellPosition.y]

                list[overlappedCellPosition.x] =
                    list[overlappedCellPosition.x].toMutableList().apply { set(overlappedCellPosition.y, cellFrom) }
                list[cellPosition.x] = list[cellPosition.x].toMutableList().apply { set(cellPosition.y, cellTo) }

                temp = temp.copy(cells = list)
                if (check(temp)) {
                    temp = temp.copy(win = true)
                }
                temp
            } else {
                gameState.value
            }

            _gameState.emit(newGameState)
        }
    }

    // Solved when every cell's tag is among the accepted tags for its position.
    private fun check(state: GameState): Boolean {
        // Returns false at the first mismatch.
        state.cells.forEachIndexed { i, row ->
            row.forEachIndexed { j, cell ->
                if (!answer[i][j].contains(cell.tag)) return false
            }
        }
        return true
    }
}
