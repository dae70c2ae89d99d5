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

    val running: Boolean get() = process?.isAlive == true

    /** Starts it (if it isn't running with these [args]), and waits until it listens. */
    fun start(vararg args: String) {
        if (running && this.args == args.toList()) return
        stop()
        this.args = args.toList()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "stubs/StubServer.java", "--tls-dir", "target/stub-tls") + args)
            .redirectErrorStream(true).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val from = lines.size
        Thread {
            p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine {
                lines += it
                if (echo) println(it)
            }
        }.apply { isDaemon = true; start() }
        val deadline = System.currentTimeMillis() + 60_000
        while (lines.drop(from).none { it.startsWith("stub: listening") }) {
            check(p.isAlive && System.currentTimeMillis() < deadline) { "the stand-in did not start: ${lines.drop(from)}" }
            Thread.sleep(50)
        }
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        process = null
    }

    /** The last sign-in code the stand-in "mailed" to [email]. */
    fun codeFor(email: String): String? =
        lines.lastOrNull { it.startsWith("stub: code for ${email.lowercase()}:") }?.substringAfterLast(' ')
}
