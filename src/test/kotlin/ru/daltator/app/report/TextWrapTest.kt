/*
 * Checks TextWrap wrapping to a width without splitting words, keeping a unit on the same line as
 * its number, and hanging indents for numbered and bulleted items.
 */
package ru.daltator.app.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TextWrapTest {

    @Test
    fun wrapsWithinWidthWithoutBreakingWords() {
        val text = "Подойдите к окну: стены и особенно фольгированный утеплитель съедают сигнал сильнее расстояния"
        val wrapped = TextWrap.wrap(text, width = 20)
        assertTrue(wrapped.lines().all { it.length <= 20 })
        assertEquals(text, wrapped.replace('\n', ' '))
        // A word longer than the width gets a line of its own instead of being cut. Any run of
        // whitespace collapses to one space, and blank input gives an empty string.
        assertEquals("a\nsupercalifragilistic\nb", TextWrap.wrap("a supercalifragilistic b", width = 10))
        assertEquals("a b", TextWrap.wrap("  a \n\t b  "))
        assertEquals("", TextWrap.wrap(" \n "))
    }

    @Test
    fun unitsStayWithTheirNumbers() {
        // "30 мс" moves as one piece even though "aaaa 30" would fit in 7. A unit with no number
        // before it, or a % after a unit, wraps like any other word.
        assertEquals("aaaa\n30 мс", TextWrap.wrap("aaaa 30 мс", width = 7))
        assertEquals("уровень\n-105 дБм,\nплохо", TextWrap.wrap("уровень -105 дБм, плохо", width = 12))
        assertEquals("около\nмс", TextWrap.wrap("около мс", width = 5))
        assertEquals("5 мс\n%", TextWrap.wrap("5 мс %", width = 4))
    }

    @Test
    fun listItemsHangUnderTheirText() {
        // Continuation lines are indented by the width of the marker and its space: 4 for "12. "
        // and 2 for "· ".
        assertEquals("12. один два три\n    четыре пять\n    шесть",
            TextWrap.listItem(12, "один два три четыре пять шесть", width = 16))
        assertEquals("· один два\n  три\n  четыре", TextWrap.bullet("один два три четыре", width = 10))
    }
}
