package ru.dorreren.gradientpuzzle

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives MainActivity under Robolectric as a user does: reads what the screen shows, presses it and
 * drags on it.
 */
class Screen {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val viewModel get() = ViewModelProvider(activity)[GameViewModel::class.java]

    private val root: ViewRootForTest get() = find(activity.window.decorView)!!

    private fun find(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    fun nodes(): List<SemanticsNode> {
        idle()
        return generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { level ->
            level.flatMap { it.children }.takeIf { it.isNotEmpty() }
        }.flatten().toList()
    }

    fun texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    fun node(text: String): SemanticsNode = nodes().first { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } ||
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.contains(text)
    }

    /** The board: the one clickable node with no text. */
    fun board(): SemanticsNode = nodes().first {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config
    }

    fun press(text: String) = press(node(text))

    fun press(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            idle()
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** Plays a board once the view model has dealt it. */
    fun play(): GameState {
        press("Play")
        waitUntil { viewModel.gameState.value.cells.isNotEmpty() }
        return viewModel.gameState.value
    }

    /** Center of the board's cell [row][column], in the compose view's pixels. */
    fun cellCenter(row: Int, column: Int): Offset {
        val bounds = board().boundsInRoot
        val cell = bounds.width / viewModel.gameState.value.rowCount
        return Offset(bounds.left + (column + .5f) * cell, bounds.top + (row + .5f) * cell)
    }

    /** Pointer down at from, ten small moves to to, up there. */
    fun drag(from: Offset, to: Offset) {
        val view = root.view
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        send(MotionEvent.ACTION_DOWN, from)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * (step / 10f))
        send(MotionEvent.ACTION_UP, to)
        idle()
    }
}
