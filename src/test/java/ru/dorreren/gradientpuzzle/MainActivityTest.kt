/*
 * Runs the app's jobs end to end: each test starts a fresh MainActivity on the menu under
 * Robolectric, acts through screen nodes and the GameRule helpers, and checks both the screen and
 * the view model's gameState. Sound is checked in the DataStore flag, in SoundManager's mute and
 * in the SoundPool's played clicks. Payment is steered through Store.paid.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Color
import android.media.SoundPool
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import billing.Store
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs, each as a user runs it: through MainActivity and what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tags in row-major order; comparing these lists tells two deals apart without comparing
     * bitmaps.
     */
    private fun tags(state: GameState) = state.cells.flatten().map { it.tag }

    @Test
    fun startsOnTheMenu() {
        rule.onNodeWithText("Play").assertIsDisplayed()
        rule.onNodeWithContentDescription("sound").assertIsDisplayed()
    }

    @Test
    fun playDealsASixBySixBoardWithSkipAndNoAds() {
        val state = rule.play()
        assertEquals(6, state.rowCount)
        // Six rows, each of six cells.
        assertEquals(List(6) { 6 }, state.cells.map { it.size })
        assertEquals(36, tags(state).toSet().size)
        rule.onNodeWithText("Skip").assertIsDisplayed()
        rule.onNodeWithText("No ads").assertIsDisplayed()
    }

    @Test
    fun theSoundIconFlipsTheStoredFlagMutesTheClickAndIsKept() {
        // A missing key reads as true, so sound counts as on until the flag has been stored.
        fun stored() = runBlocking { rule.activity.dataStore.data.first()[MUSIC_ENABLED_FLAG] ?: true }
        fun muted() = rule.activity.soundManager.isMute
        // The icon shows what a press does: the red "OFF" while sound is on, the green "ON" while off.
        fun iconIsRed(): Boolean {
            val icon = rule.onNodeWithContentDescription("sound").captureToImage().asAndroidBitmap()
            // The pixel at a tenth of the width and half the height decides the icon's colour: red
            // if its red channel beats green.
            val pixel = icon.getPixel(icon.width / 10, icon.height / 2)
            return Color.red(pixel) > Color.green(pixel)
        }
        assertTrue(stored() && iconIsRed() && !muted())

        rule.onNodeWithContentDescription("sound").performClick()
        // Mute is awaited rather than asserted, since it may take effect after performClick
        // returns.
        rule.waitUntil { muted() }
        assertFalse(stored() || iconIsRed())

        // Recreation rebuilds the activity, so mute and the green icon must come back from what
        // was kept.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { muted() && !iconIsRed() }

        rule.onNodeWithContentDescription("sound").performClick()
        rule.waitUntil { !muted() }
        assertTrue(stored() && iconIsRed())
    }

    private fun clickPlayed(): Boolean {
        // Reflection reads the private soundPool; Robolectric's shadow records the played sounds,
        // and clearPlayed resets the record so the next call sees only new plays.
        val pool = SoundManager::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(rule.activity.soundManager) as SoundPool
        return shadowOf(pool).wasResourcePlayed(R.raw.click).also { shadowOf(pool).clearPlayed() }
    }

    @Test
    fun draggingACardOntoAnotherSwapsThemWithAClick() {
        val before = rule.play().cells
        // The finger goes from the centre of [0][0] down one cell to the centre of [1][0].
        rule.drag(0, 0, Offset(0f, 1f))
        val after = rule.viewModel.gameState.value.cells
        assertEquals(listOf(before[1][0], before[0][0]), listOf(after[0][0], after[1][0]))
        assertTrue(clickPlayed())
    }

    @Test
    fun aDropOnItsOwnCellOrOutsideTheGridLeavesTheBoard() {
        val before = rule.play()
        // From the centre (2.5, 2.5) in cell units to (2.8, 2.2), still inside cell [2][2]; the
        // next drag ends 1.5 cells above the board.
        rule.drag(2, 2, Offset(.3f, -.3f))
        assertTrue(clickPlayed())
        rule.drag(0, 3, Offset(0f, -2f))
        assertTrue(clickPlayed())
        // Both drops play the click, yet the state must remain the very same object.
        assertSame(before, rule.viewModel.gameState.value)
    }

    @Test
    fun theGridDrawsEachRowOfCellsAsARow() {
        rule.play()
        val board = rule.board().fetchSemanticsNode().boundsInRoot
        val cell = board.width / 6
        // The cards come in the order of cells, row by row.
        val cards = rule.board(unmerged = true).onChildren().fetchSemanticsNodes()
        assertEquals(36, cards.size)
        cards.forEachIndexed { index, card ->
            val expected = board.topLeft + Offset(index % 6 * cell, index / 6 * cell)
            assertEquals(expected.x, card.boundsInRoot.left, 1f)
            assertEquals(expected.y, card.boundsInRoot.top, 1f)
        }
    }

    @Test
    fun skipDealsAnotherBoard() {
        val before = rule.play()
        rule.onNodeWithText("Skip").performClick()
        // Waits for a new state object, then requires a different tag order.
        rule.waitUntil(30_000) { rule.viewModel.gameState.value !== before }
        assertNotEquals(tags(before), tags(rule.viewModel.gameState.value))
    }

    @Test
    fun aSolvedBoardReadsNextAndATapOnItDealsANewOne() {
        rule.play()
        // Putting every tag at its own place solves the board.
        rule.viewModel.arrange { row, column -> "${row}_$column" }
        val solved = rule.viewModel.gameState.value
        assertTrue(solved.win)
        rule.onNodeWithText("Next").assertIsDisplayed()

        rule.board().performClick()
        rule.waitUntil(30_000) { rule.viewModel.gameState.value !== solved }
        assertFalse(rule.viewModel.gameState.value.win)
        rule.onNodeWithText("Skip").assertIsDisplayed()
    }

    @Test
    fun noAdsStaysWhileUnpaidAndGoesWhenPaid() {
        rule.play()
        rule.onNodeWithText("No ads").performClick()
        // Store answers with paid, which is false here, so the button must stay.
        assertFalse(rule.viewModel.hasNoAds.value)
        rule.onNodeWithText("No ads").assertIsDisplayed()

        // Store is a single object shared by every test in the JVM, so paid is reset even if the
        // click throws.
        Store.paid = true
        try {
            rule.onNodeWithText("No ads").performClick()
        } finally {
            Store.paid = false
        }
        assertTrue(rule.viewModel.hasNoAds.value)
        rule.onNodeWithText("No ads").assertDoesNotExist()
    }
}
