package ru.daltator.app.share

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.daltator.app.Prefs
import ru.daltator.app.report.Report

/**
 * Отправка замеров на личную карту. Замер, который не ушёл из-за связи или истёкшего сеанса,
 * ждёт в [Prefs.queue] и уходит вместе со следующим.
 */
object Uploader {

    /** Замер проверки на карту; true — сервер его принял. */
    suspend fun send(ctx: Context, report: Report): Boolean = sendItem(item(report))

    /** Одна точка (проверки или поездки) вместе с очередью. 401 стирает токен. */
    suspend fun sendItem(item: JSONObject): Boolean {
        Prefs.queue = Prefs.queue + item.toString()
        return flushQueue()
    }

    /** Досылает очередь; true — очередь пуста. */
    suspend fun flushQueue(): Boolean {
        val queue = Prefs.queue
        if (queue.isEmpty()) return true
        if (Prefs.authToken == null) return false
        val items = JSONArray().apply { queue.forEach { put(JSONObject(it)) } }
        val reply = Api.post("/api/measurements", JSONObject().put("items", items), signed = true)
        when {
            reply.ok -> Prefs.queue = Prefs.queue - queue.toSet()
            reply.code == 401 -> Prefs.authToken = null
        }
        return reply.ok
    }

    private fun item(r: Report): JSONObject {
        val m = r.measurement
        val cell = m.cell
        return JSONObject()
            .put("kind", "check")
            .put("time", System.currentTimeMillis())
            .put("install", Prefs.getInstallId())
            .put("lat", r.spot?.lat).put("lon", r.spot?.lon).put("accuracy", r.spot?.accuracyM)
            .put("operator", m.operator).put("mcc", m.mcc).put("mnc", m.mnc)
            .put("tech", m.tech.name)
            .put("ci", cell?.ci).put("tac", cell?.tac).put("pci", cell?.pci)
            .put("arfcn", cell?.arfcn).put("band", cell?.band)
            .put("rsrp", r.assessment.facts.rsrp).put("sinr", r.assessment.facts.sinr)
            .put("rsrq", cell?.rsrq)
            .put("down", r.assessment.facts.downMbps).put("up", r.assessment.facts.upMbps)
            .put("ping", r.assessment.facts.latencyMs)
            .put("verdict", r.assessment.verdict.name)
            .put("model", r.device.model).put("android", r.device.androidRelease)
            .put("app", r.device.appVersion)
    }
}
