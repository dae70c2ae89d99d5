/*
 * Session updates for the UI take one of three forms: Progress with stage, percent and samples,
 * Done with a Report, or Failed with a reason.
 */
package ru.daltator.app.net

import ru.daltator.app.report.Report
import ru.daltator.app.rules.Sample

/** События тестовой сессии для UI. */
sealed interface SessionEvent {
    data class Progress(
        val stage: Stage,
        val percent: Int,                    // 0..100, общий прогресс
        val samples: List<Sample>,
    ) : SessionEvent

    data class Done(val report: Report) : SessionEvent
    data class Failed(val reason: String) : SessionEvent
}
