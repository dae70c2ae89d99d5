package ru.daltator.host

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the app's host. Starts the server stand-in, puts the phone into the state of
 * stubs/phone.properties (-Dphone=FILE for another), opens MainActivity and works it with
 * commands, one a line, from the file given (-Dscript=FILE) or from standard input:
 *
 *   tap TEXT | type LABEL = TEXT | back | wait SECONDS | allow | show | server down|up | # comment
 *
 * (server down / up: the stand-in closes its port and opens it again, keeping what it holds.)
 *
 * After each command it prints the texts on the screen; what the app hands to the rest of the
 * phone (share text, links, settings, install, notifications, toasts) is printed as it happens.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        Server.echo = true
        Server.start()
        Phone.apply(Phone.load())
        val d = Driver { println("  → $it") }.launch()
        println("== started; commands: tap TEXT | type LABEL = TEXT | back | wait SECONDS | allow | show | server down|up")
        show(d)
        val input = System.getProperty("script")?.let { File(it).bufferedReader(Charsets.UTF_8) }
            ?: System.`in`.bufferedReader(Charsets.UTF_8)
        input.forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (word) {
                    "tap" -> d.tap(rest)
                    "type" -> d.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                    "back" -> d.back()
                    "wait" -> d.pump((rest.toDouble() * 1000).toLong())
                    "allow" -> if (!d.allow()) println("  (no permission request is open)")
                    "show" -> {}
                    "server" -> if (rest == "down") Server.down() else Server.up()
                    else -> println("  unknown command; try tap, type, back, wait, allow, show")
                }
                show(d)
            } catch (e: Exception) {
                println("  ! ${e.message}")
            }
        }
        Server.stop()
    }

    private fun show(d: Driver) = d.screen().forEach { println("  $it") }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
