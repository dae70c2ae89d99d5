/*
 * Outcome of one lookup: success flag, elapsed milliseconds, address count and failure class name.
 */
package ru.daltator.app.net

data class DnsResult(val ok: Boolean, val ms: Long, val addresses: Int, val error: String?)
