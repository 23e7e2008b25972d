/*
 * Generated cell images with tags, plus accepted tags for each grid position.
 */
package ru.dorreren.gradientpuzzle

import androidx.compose.ui.graphics.ImageBitmap

data class GradientData(
    val gradient: List<List<Pair<ImageBitmap, String>>>,
    val answer: List<List<Set<String>>>
)
