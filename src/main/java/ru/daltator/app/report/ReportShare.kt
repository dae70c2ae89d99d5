package ru.daltator.app.report

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log

// Отправка сформированного отчёта наружу: системный лист выбора получателя
// и буфер обмена как запасной путь.
object ReportShare {

    private const val TAG = "DaltaTor"

    // Открывает системный выбор получателя. true — лист реально открылся.
    fun share(context: Context, report: Report): Boolean {
        val body = report.toText()
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, report.subject())
            putExtra(Intent.EXTRA_TITLE, report.subject())
            putExtra(Intent.EXTRA_TEXT, body)
        }
        val chooser = Intent.createChooser(send, "Отправить отчёт о проверке")
        // Starting an activity from a non-Activity context needs a new task, otherwise the call
        // throws.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure, such as no app handling the intent, yields false instead of crashing.
        return runCatching {
            context.startActivity(chooser)
        }.onFailure { Log.w(TAG, "не удалось открыть окно отправки: $it") }.isSuccess
    }

    // true — в буфере действительно лежит текст отчёта.
    fun copy(context: Context, report: Report): Boolean {
        // No clipboard service means nothing was copied.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        return runCatching {
            clipboard.setPrimaryClip(ClipData.newPlainText(report.subject(), report.toText()))
        }.isSuccess
    }
}
