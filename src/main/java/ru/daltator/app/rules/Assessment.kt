/*
 * Bundles one check's verdict, subtitle, facts, finding strings and advice list.
 */
package ru.daltator.app.rules

data class Assessment(
    val verdict: Verdict,
    val subtitle: String,
    val facts: Facts,
    val findings: List<String>,
    val advice: List<Advice>,
)
