package ru.daltator.host

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The stand-in for the app's servers (stubs/StubServer.java) as a separate process on
 * 127.0.0.1:443, which the app's host names lead to (stubs/hosts). Its output is kept in [lines]
 * and, when [echo] is set, printed as it comes.
 */
object Server {
    val lines = CopyOnWriteArrayList<String>()
    var echo = false
    private var process: Process? = null
    private var args = listOf<String>()
    private var down = false

    val running: Boolean get() = process?.isAlive == true

    /** Starts it (if it isn't running with these [args]), and waits until it listens. */
    fun start(vararg args: String) {
        if (running && this.args == args.toList()) return if (down) up() else Unit
        stop()
        this.args = args.toList()
        val listened = lines.count { it.startsWith("stub: listening") }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "stubs/StubServer.java", "--tls-dir", "target/stub-tls") + args)
            .redirectErrorStream(true).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        Thread {
            p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine {
                lines += it
                if (echo) println(it)
            }
        }.apply { isDaemon = true; start() }
        awaitListening(listened)
    }

    private fun awaitListening(listened: Int) {
        val deadline = System.currentTimeMillis() + 60_000
        while (lines.count { it.startsWith("stub: listening") } <= listened) {
            check(process!!.isAlive && System.currentTimeMillis() < deadline) { "the stand-in did not start: $lines" }
            Thread.sleep(50)
        }
    }

    /** The stand-in closes its port (no connection for the app) or opens it again, keeping what it holds. */
    fun down() {
        say("down")
        down = true
    }

    fun up() {
        val listened = lines.count { it.startsWith("stub: listening") }
        say("up")
        awaitListening(listened)
        down = false
    }

    private fun say(command: String) {
        process!!.outputStream.run { write("$command\n".toByteArray()); flush() }
        if (command == "down") while (lines.lastOrNull { it == "stub: down" || it.startsWith("stub: listening") } != "stub: down") Thread.sleep(20)
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        process = null
        down = false
    }

    /** The last sign-in code the stand-in "mailed" to [email]. */
    fun codeFor(email: String): String? =
        lines.lastOrNull { it.startsWith("stub: code for ${email.lowercase()}:") }?.substringAfterLast(' ')
}
