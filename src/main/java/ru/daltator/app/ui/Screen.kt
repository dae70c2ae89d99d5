/*
 * Closed set of eight argument-free destinations; a when over Screen without else must cover each
 * one.
 */
package ru.daltator.app.ui

sealed interface Screen {
    data object Onboarding : Screen
    data object Login : Screen
    data object Home : Screen
    data object Trip : Screen
    data object Measuring : Screen
    data object Result : Screen
    data object Details : Screen
    data object About : Screen
}
