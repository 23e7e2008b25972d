/*
 * Lists the two app states, Menu and Game, as enum constants.
 */
package ru.dorreren.gradientpuzzle

enum class AppState {
    Menu,
    Game,
}
