/*
 * Places measured children left to right, starting a new row after every rowCount items.
 */
package ru.dorreren.gradientpuzzle

import androidx.compose.ui.layout.Placeable

class MyGridPlacement(
    private val placeables: List<Placeable>,
    private val rowCount: Int,
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(
        scope: Placeable.PlacementScope
    ) {
        var x = 0
        var y = 0
        placeables.forEachIndexed { index, place ->
            with(scope) { place.place(x, y) }
            x += place.width
            // With rowCount 3, indices 2, 5 and 8 end their rows. The next row's y grows by the
            // height of that last child.
            if (index % rowCount == rowCount - 1) {
                y += place.height
                x = 0
            }
        }
    }
}
