package ru.daltator.app.report

// Последний отчёт в памяти процесса, общий для экранов.
object ResultStore {
    /**
     * Makes writes visible across threads; gives no atomic check-then-set.
     */
    @Volatile
    var last: Report? = null
}
