package ru.dorreren.gradientpuzzle

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One tile; tag is "row_column" of the place it was cut from.
 */
data class Cell(
    val bitmap: ImageBitmap,
    val tag: String,
)
