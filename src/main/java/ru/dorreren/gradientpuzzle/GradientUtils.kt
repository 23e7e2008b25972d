/*
 * Builds a square gradient picture puzzle. A random color list from gradients is painted with
 * either a linear brush in one of four directions or a radial brush, and the image is cut into
 * gridSize by gridSize tiles, each labelled "row_column". The tiles are returned shuffled,
 * together with an answer grid of the same shape in which each cell holds the set of tile labels
 * accepted at that position. The answer is built from the unshuffled tile grid, so it is indexed
 * by original positions. For linear gradients it groups tiles lying on the same color band, while
 * a radial gradient accepts only each tile's own label.
 */
package ru.dorreren.gradientpuzzle

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.roundToInt
import kotlin.random.Random

// Color stops of the available gradients, each one followed by its reversed variant
val gradients = listOf(
    listOf(Color(0xFFF7797D), Color(0xFFFBD786), Color(0xFFC6FFDD)),
    listOf(Color(0xFFC6FFDD), Color(0xFFFBD786), Color(0xFFF7797D)),
    listOf(Color(0xFF12C2E9), Color(0xFFC471ED), Color(0xFFF7797D)),
    listOf(Color(0xFFF7797D), Color(0xFFC471ED), Color(0xFF12C2E9)),
    listOf(Color(0xFFB92B27), Color(0xFF1565C0)),
    listOf(Color(0xFF1565C0), Color(0xFFB92B27)),
    listOf(Color(0xFF2980B9), Color(0xFF6DD5FA), Color(0xFFFFFFFF)),
    listOf(Color(0xFFFFFFFF), Color(0xFF6DD5FA), Color(0xFF2980B9)),
    listOf(Color(0xFFFF0099), Color(0xFF493240)),
    listOf(Color(0xFF493240), Color(0xFFFF0099)),
    listOf(Color(0xFF240B36), Color(0xFFC31432)),
    listOf(Color(0xFFC31432), Color(0xFF240B36)),
    listOf(Color(0xFF2EBF91), Color(0xFF8360C3)),
    listOf(Color(0xFF8360C3), Color(0xFF2EBF91)),
    listOf(Color(0xFF009FFF), Color(0xFFEC2F4B)),
    listOf(Color(0xFFEC2F4B), Color(0xFF009FFF)),
    listOf(Color(0xFF59C173), Color(0xFFA17FE0), Color(0xFF5D26C1)),
    listOf(Color(0xFF5D26C1), Color(0xFFA17FE0), Color(0xFF59C173)),
    listOf(Color(0xFFFFFDE4), Color(0xFF005AA7)),
    listOf(Color(0xFF005AA7), Color(0xFFFFFDE4)),
    listOf(Color(0xFF89216B), Color(0xFFDA4453)),
    listOf(Color(0xFFDA4453), Color(0xFF89216B)),
    listOf(Color(0xFF3C1053), Color(0xFFAD5389)),
    listOf(Color(0xFFAD5389), Color(0xFF3C1053)),
    listOf(Color(0xFFA8C0FF), Color(0xFF3F2B96)),
    listOf(Color(0xFF3F2B96), Color(0xFFA8C0FF)),
    listOf(Color(0xFF6A82FB), Color(0xFFFC5C7D)),
    listOf(Color(0xFFFC5C7D), Color(0xFF6A82FB)),
    listOf(Color(0xFFFC466B), Color(0xFF3F5EFB)),
    listOf(Color(0xFF3F5EFB), Color(0xFFFC466B)),
    listOf(Color(0xFF4B134F), Color(0xFFC94B4B)),
    listOf(Color(0xFFC94B4B), Color(0xFF4B134F)),
    listOf(Color(0xFFCC5333), Color(0xFF23074D)),
    listOf(Color(0xFF23074D), Color(0xFFCC5333)),
    listOf(Color(0xFFB20A2C), Color(0xFFFFFBD5)),
    listOf(Color(0xFFFFFBD5), Color(0xFFB20A2C)),
    listOf(Color(0xFF96C93D), Color(0xFF00B09B)),
    listOf(Color(0xFF00B09B), Color(0xFF96C93D)),
    listOf(Color(0xFF800080), Color(0xFFFFC0CB)),
    listOf(Color(0xFFFFC0CB), Color(0xFF800080)),
    listOf(Color(0xFF0575E6), Color(0xFF00F260)),
    listOf(Color(0xFF00F260), Color(0xFF0575E6)),
    listOf(Color(0xFF03001E), Color(0xFF7303C0), Color(0xFFEC38BC), Color(0xFFFDEFF9)),
    listOf(Color(0xFFFDEFF9), Color(0xFFEC38BC), Color(0xFF7303C0), Color(0xFF03001E)),
    listOf(Color(0xFFE1EEC3), Color(0xFFF05053)),
    listOf(Color(0xFFF05053), Color(0xFFE1EEC3)),
    listOf(Color(0xFF1A2A6C), Color(0xFFB21F1F), Color(0xFFFDBB2D)),
    listOf(Color(0xFFFDBB2D), Color(0xFFB21F1F), Color(0xFF1A2A6C)),
    listOf(Color(0xFF22C1C3), Color(0xFFFDBB2D)),
    listOf(Color(0xFFFDBB2D), Color(0xFF22C1C3)),
    listOf(Color(0xFF000000), Color(0xFF0F9B0F)),
    listOf(Color(0xFF0F9B0F), Color(0xFF000000)),
    listOf(Color(0xFF3A1C71), Color(0xFFD76D77), Color(0xFFFFAF7B)),
    listOf(Color(0xFFFFAF7B), Color(0xFFD76D77), Color(0xFF3A1C71)),
    listOf(Color(0xFF8E44AD), Color(0xFFC0392B)),
    listOf(Color(0xFFC0392B), Color(0xFF8E44AD)),
)

/**
 * size is the side of the square image in pixels and rowCount the number of tiles per side, so 3
 * gives 9 tiles; the gradient kind comes from GradientType.getRandom and the colors from a uniform
 * pick out of gradients.
 */
fun createGradient(size: Float, rowCount: Int): GradientData {
    return when (GradientType.getRandom()) {
        GradientType.LINEAR -> createLinearGradient(size, rowCount, gradients.random())
        GradientType.RADIAL -> createCircularGradient(size, rowCount, gradients.random())
    }
}

private fun createLinearGradient(
    maxWidth: Float,
    gridSize: Int,
    linearGradientColors: List<Color>
): GradientData {
    // The chosen direction is passed on to getLinearAnswer, because which tiles are
    // interchangeable depends on the way the colors run.
    val linearGradientDirection = LinearGradientDirection.getRandom()
    val linearGradient = with(linearGradientDirection) {
        when (this) {
            // Without explicit offsets the Compose brush runs from the top-left to the
            // bottom-right corner of the area it is applied to, here the whole maxWidth square.
            LinearGradientDirection.LEFT_TOP_TO_RIGHT_BOTTOM -> Brush.linearGradient(
                linearGradientColors
            )

            // Runs from the top-right to the bottom-left corner, so the color stays constant along
            // lines running from top-left to bottom-right.
            LinearGradientDirection.RIGHT_TOP_TO_LEFT_BOTTOM -> Brush.linearGradient(
                linearGradientColors,
                Offset(maxWidth, 0f),
                Offset(0f, maxWidth)
            )

            // Vertical and horizontal variants pass through the middle of the square, so every
            // row, or every column, has a single color.
            LinearGradientDirection.TOP_TO_BOTTOM -> Brush.linearGradient(
                linearGradientColors,
                Offset(maxWidth / 2, 0f),
                Offset(maxWidth / 2, maxWidth)
            )

            LinearGradientDirection.LEFT_TO_RIGHT -> Brush.linearGradient(
                linearGradientColors,
                Offset(0f, maxWidth / 2),
                Offset(maxWidth, maxWidth / 2)
            )
        }
    }
    // Tiles are cut before shuffling so that the answer can be derived from their original
    // positions.
    val gradient = createGradient(maxWidth, gridSize, linearGradient)
    val answer = getLinearAnswer(gradient, gridSize, linearGradientDirection)
    // Shuffling the flattened list and re-chunking it by gridSize gives gridSize rows of gridSize
    // tiles again, now in random order, while the answer keeps the original layout.
    return GradientData(gradient.flatten().shuffled().chunked(gridSize), answer)
}

private fun createCircularGradient(
    maxWidth: Float,
    gridSize: Int,
    colors: List<Color>
): GradientData {
    // third is truncated to whole pixels. For maxWidth 900 the center coordinates fall in 300
    // until 600 and the radius is 450 + 150 = 600. Random.nextInt needs a non-empty range, so
    // maxWidth must be at least 3.
    val third = (maxWidth / 3).toInt()
    val half = maxWidth / 2
    // Center lies in the middle third of the square, radius covers two thirds of the side
    val radialGradient = Brush.radialGradient(
        colors,
        Offset(Random.nextInt(third, third * 2).toFloat(), Random.nextInt(third, third * 2).toFloat()),
        half + half / 3)
    val gradient = createGradient(maxWidth, gridSize, radialGradient)
    // A radial gradient has no straight color bands across the grid, so each tile is accepted only
    // at its own place.
    val answer = getAnswer(gradient, gridSize)
    return GradientData(gradient.flatten().shuffled().chunked(gridSize), answer)
}

private fun createGradient(
    maxWidth: Float,
    gridSize: Int,
    brush: Brush
): List<List<Pair<ImageBitmap, String>>> {
    // The brush is painted once into a single square bitmap whose side is maxWidth rounded to
    // pixels. Tiles are then copied out of it, so their colors join without seams.
    val bgrBitmap = ImageBitmap(maxWidth.roundToInt(), maxWidth.roundToInt())
    Canvas(bgrBitmap).drawRect(
        paint = Paint().apply {
            // applyTo resolves the brush against a maxWidth square, which also fixes the end point
            // of the linear brush that has default offsets.
            brush.applyTo(Size(maxWidth, maxWidth), this, 1.0f)
        },
        rect = Rect(Offset.Zero, Offset(maxWidth, maxWidth))
    )

    // cellSize is truncated. For maxWidth 1000 and gridSize 3 each tile is 333 pixels and the last
    // pixel column and row are left out. Crops stay inside the bitmap because gridSize * cellSize
    // never exceeds its rounded width.
    val cellSize = (maxWidth / gridSize).toInt()
    val gradient = mutableListOf<List<Pair<ImageBitmap, String>>>()
    for (y in 0 until gridSize) {
        val line = mutableListOf<Pair<ImageBitmap, String>>()
        for (x in 0 until gridSize) {
            val cropBitmap = Bitmap.createBitmap(
                bgrBitmap.asAndroidBitmap(),
                x * cellSize, y * cellSize,
                cellSize, cellSize
            )
            // The label "row_column" is the identity that the answer sets refer to, for example
            // "2_0" for the first tile of the third row.
            line.add(Pair(cropBitmap.asImageBitmap(), "${y}_$x"))
        }
        gradient.add(line)
    }
    return gradient
}

/**
 * Dispatches on the same direction that drew the brush. Each variant returns a gridSize grid where
 * cell [y][x] holds every label equivalent to tile y_x.
 */
private fun getLinearAnswer(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int,
    linearGradientDirection: LinearGradientDirection
): List<List<Set<String>>> = with(linearGradientDirection) {
    when (this) {
        LinearGradientDirection.LEFT_TOP_TO_RIGHT_BOTTOM -> getLinearAnswerLT2RB(gradient, gridSize)
        LinearGradientDirection.RIGHT_TOP_TO_LEFT_BOTTOM -> getLinearAnswerRT2LB(gradient, gridSize)
        LinearGradientDirection.TOP_TO_BOTTOM -> getLinearAnswerT2B(gradient, gridSize)
        LinearGradientDirection.LEFT_TO_RIGHT -> getLinearAnswerL2R(gradient, gridSize)
    }
}

/**
 * Colors change along the top-left to bottom-right diagonal, so tiles with equal x + y share a
 * band. Each cell collects its own label, then walks up-right and down-left until it leaves the
 * grid. In a 3 by 3 grid, cell (1,1) gets {1_1, 0_2, 2_0} and corner (0,0) only {0_0}.
 */
private fun getLinearAnswerLT2RB(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int
): MutableList<List<Set<String>>> {
    val answer = mutableListOf<List<Set<String>>>()
    for (y in 0 until gridSize) {
        val line = mutableListOf<Set<String>>()
        for (x in 0 until gridSize) {
            val values = mutableSetOf<String>()
            values.add(gradient[y][x].second)
            var xx = x
            var yy = y
            // Each step moves one column right and one row up, reading row yy - 1 before yy is
            // decremented.
            while (yy > 0) {
                xx++
                if (xx >= gridSize) break
                values.add(gradient[yy - 1][xx].second)
                yy--
            }
            xx = x
            yy = y
            // Each step moves one column left and one row down; the loop ends through the breaks
            // once either index leaves the grid.
            while (yy <= gridSize) {
                xx--
                if (xx < 0) break
                yy++
                if (yy >= gridSize) break
                values.add(gradient[yy][xx].second)
            }
            line.add(values)
        }
        answer.add(line)
    }
    return answer
}

/**
 * Mirror of the top-left variant: tiles with equal x - y are grouped by walking up-left and
 * down-right. In a 3 by 3 grid, cell (1,1) gets {1_1, 0_0, 2_2} and cell (0,2) only {0_2}.
 */
private fun getLinearAnswerRT2LB(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int
): MutableList<List<Set<String>>> {
    val answer = mutableListOf<List<Set<String>>>()
    for (y in 0 until gridSize) {
        val line = mutableListOf<Set<String>>()
        for (x in 0 until gridSize) {
            val values = mutableSetOf<String>()
            values.add(gradient[y][x].second)
            var xx = x
            var yy = y
            while (yy > 0) {
                xx--
                if (xx < 0) break
                values.add(gradient[yy - 1][xx].second)
                yy--
            }
            xx = x
            yy = y
            while (yy <= gridSize) {
                xx++
                if (xx >= gridSize) break
                yy++
                if (yy >= gridSize) break
                values.add(gradient[yy][xx].second)
            }
            line.add(values)
        }
        answer.add(line)
    }
    return answer
}

/**
 * All tiles of a row share one color, so every cell in row y gets the set of that row's labels,
 * and the same Set instance is reused across the row.
 */
private fun getLinearAnswerT2B(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int
): MutableList<List<Set<String>>> {
    val answer = mutableListOf<List<Set<String>>>()
    for (y in 0 until gridSize) {
        val values = gradient[y].map { it.second }.toSet()
        val line = mutableListOf<Set<String>>()
        for (x in 0 until gridSize) {
            line.add(values)
        }
        answer.add(line)
    }
    return answer
}

/**
 * Builds one label set per column first, then repeats that list for every row. Cell [y][x] thus
 * holds every label of column x, for example {0_1, 1_1, 2_1} for x = 1 in a 3 by 3 grid.
 */
private fun getLinearAnswerL2R(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int
): MutableList<List<Set<String>>> {
    val answerLine = mutableListOf<Set<String>>()
    for (x in 0 until gridSize) {
        val values = mutableListOf<String>()
        for (y in 0 until gridSize) {
            values.add(gradient[y][x].second)
        }
        answerLine.add(values.toSet())
    }
    val answer = mutableListOf<List<Set<String>>>()
    for (y in 0 until gridSize) {
        val line = mutableListOf<Set<String>>()
        for (x in 0 until gridSize) {
            line.add(answerLine[x])
        }
        answer.add(line)
    }
    return answer
}

/**
 * Each cell accepts only its own label, so the radial puzzle is solved only by the exact original
 * arrangement.
 */
private fun getAnswer(
    gradient: List<List<Pair<ImageBitmap, String>>>,
    gridSize: Int
): MutableList<List<Set<String>>> {
    val answer = mutableListOf<List<Set<String>>>()
    for (y in 0 until gridSize) {
        val line = mutableListOf<Set<String>>()
        for (x in 0 until gridSize) {
            line.add(mutableSetOf(gradient[y][x].second))
        }
        answer.add(line)
    }
    return answer
}
