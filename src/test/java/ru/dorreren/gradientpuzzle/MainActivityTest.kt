package ru.dorreren.gradientpuzzle

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheMenu() {
        val screen = Screen()
        assertTrue(screen.texts().contains("Play"))
        screen.node("sound")
    }
}
