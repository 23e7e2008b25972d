/*
 * Loads one click sound into a pool of up to two streams and plays it unless muted. release frees
 * the pool.
 */
package ru.dorreren.gradientpuzzle

import android.content.Context
import android.media.SoundPool

class SoundManager(context: Context) {
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .build()

    private val click = soundPool.load(context, R.raw.click, 1)

    var isMute: Boolean = false

    fun playClick() {
        if (isMute) return

        // Plays at full left and right volume with priority 0, no loop and normal rate.
        soundPool.play(click, 1f, 1f, 0, 0, 1f)
    }

    fun release() {
        soundPool.release()
    }
}
