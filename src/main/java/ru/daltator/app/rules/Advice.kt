package ru.daltator.app.rules

/** Совет: идентификатор и текст. */
data class Advice(val id: AdviceId, val text: String)
