/*
 * Button colours for the theme: outlined buttons get white content on one fixed background colour.
 */
package ru.dorreren.gradientpuzzle.ui.theme

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val buttonContentColor = Color.White

/**
 * Composable because ButtonDefaults.outlinedButtonColors can only be called from composition.
 */
@Composable
fun MyButtonColor(): ButtonColors = ButtonDefaults.outlinedButtonColors(
    backgroundColor = Color(0xFF37474F),
    contentColor = buttonContentColor,
)
