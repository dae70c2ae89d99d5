package ru.daltator.app.report

import kotlin.text.Regex

/**
 * Переносит текст по словам, не разрывая слово, и клеит «число + единица»
 * («30 мс», «40 %», «-105 дБм», «40 сеть») в одно слово, чтобы
 * единица не оказывалась в начале отдельной строки.
 */
object TextWrap {
    const val WIDTH = 64
    private val SPACES = Regex("\\s+")
    private val UNITS = setOf(
        "%", "мс", "с", "дБ", "дБм", "МГц", "ГГц", "Мбит/с",
        "КБ", "МБ", "сеть", "сети", "сетей", "проб", "проба", "пробы",
    )

    fun wrap(text: String, width: Int = WIDTH, indent: String = ""): String {
        val glued = glueUnits(text.split(SPACES).filter { it.isNotEmpty() })
        if (glued.isEmpty()) return ""
        val lines = mutableListOf<String>()
        var line = StringBuilder(glued.first())
        for (word in glued.drop(1)) {
            // The +1 counts the joining space. Continuation lines count their indent, and a word
            // wider than width still gets its own line.
            if (line.length + 1 + word.length <= width) {
                line.append(' ').append(word)
            } else {
                lines += line.toString()
                line = StringBuilder(indent).append(word)
            }
        }
        lines += line.toString()
        return lines.joinToString("\n")
    }

    /** «30» + «мс» → «30 мс» одним словом. */
    private fun glueUnits(words: List<String>): List<String> {
        val out = ArrayList<String>(words.size)
        for (word in words) {
            val prev = out.lastOrNull()
            // Trailing punctuation is stripped only for the unit lookup, and the glued word keeps
            // it, so «мс,» still joins.
            val unit = word.trimEnd { it == ',' || it == '.' || it == ';' || it == ':' || it == ')' }
            // Prev must end in a digit, so «-105 дБм» forms, but a glued pair never absorbs a
            // second unit.
            if (prev != null && unit in UNITS && prev.lastOrNull()?.isDigit() == true) {
                out[out.lastIndex] = prev + ' ' + word
            } else {
                out += word
            }
        }
        return out
    }

    /** Нумерованный пункт списка «12. текст» с висячим отступом под текст. */
    fun listItem(number: Int, text: String, width: Int = WIDTH): String {
        val prefix = "$number. "
        return wrap(prefix + text, width, indent = " ".repeat(prefix.length))
    }

    /** Маркированный пункт списка «· текст» с отступом 2. */
    fun bullet(text: String, width: Int = WIDTH): String =
        wrap("· $text", width, indent = "  ")
}
