/*
 * Turns a Measurement into an Assessment. facts() first reduces the samples and the cell snapshot
 * to one Facts record of levels, speeds and boolean detectors. evaluate() then picks one Verdict
 * from those flags by a fixed priority, and passes the Measurement, Facts and Verdict to
 * subtitle(), findings() and advice() to build the user-facing texts. gradeOf and
 * reconcileWithBars supply the signal grade that most radio detectors depend on. The object holds
 * no mutable state, so calls are independent.
 */
package ru.daltator.app.rules

import ru.daltator.app.net.Stats

object RulesEngine {

    /**
     * The first matching branch of the when wins, so the order of branches is the priority of
     * causes.
     */
    fun evaluate(m: Measurement): Assessment {
        val f = facts(m)
        val verdict = when {
            // INSUFFICIENT needs all four to be missing. f.rsrp falls back to the cell snapshot,
            // so in practice this means no RSRP samples, no cell, no download and no ping.
            f.rsrp == null && m.cell == null && m.download == null && m.ping == null ->
                Verdict.INSUFFICIENT
            // SIM and data-switch checks come before dataDead, so a switched-off setting is
            // reported as the cause even when a download also failed. subtitle() tests the same
            // order.
            !m.simReady -> Verdict.NO_DATA
            !m.dataEnabled -> Verdict.NO_DATA
            f.dataDead -> Verdict.NO_DATA
            // An edge-level signal is blamed regardless of speed. A merely POOR grade is blamed
            // only when the speed is not fine.
            f.radioEdge -> Verdict.WEAK_SIGNAL
            (f.radioWeak && !f.speedFine) -> Verdict.WEAK_SIGNAL
            (f.cellHopping && !f.speedFine) -> Verdict.CELL_EDGE
            (!m.tech.isModern && f.speedLow) -> Verdict.OLD_NETWORK
            // This has to stay above both congestion branches, because a throttled result can also
            // satisfy speedBad.
            f.throttleSuspect -> Verdict.THROTTLED
            // Any bad speed that congestionSuspect did not flag still ends as CONGESTED rather
            // than OK.
            f.congestionSuspect -> Verdict.CONGESTED
            f.speedBad -> Verdict.CONGESTED
            else -> Verdict.OK
        }
        // The same Facts object is returned inside the Assessment, so callers see the exact flags
        // that chose the verdict.
        return Assessment(
            verdict = verdict,
            subtitle = subtitle(m, f, verdict),
            facts = f,
            findings = findings(m, f),
            advice = advice(m, f, verdict),
        )
    }

    // --- grade thresholds -------------------------------------------------

    fun gradeOf(tech: Tech, rsrp: Int?): SignalGrade {
        // The per-technology scale is read even when rsrp is null; only its thresholds differ by
        // tech.
        val s = Thresholds.scaleFor(tech)
        // Thresholds are tested from best to worst and each comparison is inclusive, so an rsrp
        // exactly equal to s.good grades GOOD. Anything below s.poor is EDGE.
        return when {
            rsrp == null -> SignalGrade.UNKNOWN
            rsrp >= s.excellent -> SignalGrade.EXCELLENT
            rsrp >= s.good -> SignalGrade.GOOD
            rsrp >= s.fair -> SignalGrade.FAIR
            rsrp >= s.poor -> SignalGrade.POOR
            else -> SignalGrade.EDGE
        }
    }

    // --- шкала телефона ---------------------------------------------------

    /**
     * Сверяет измеренную оценку со шкалой телефона: при 4 делениях
     * оценка не хуже GOOD, при 3 — не хуже FAIR.
     */
    fun reconcileWithBars(measured: SignalGrade, bars: Int?): SignalGrade =
        if (measured == SignalGrade.UNKNOWN) measured
        else when (bars) {
            // minOf compares enum constants by declaration order. The floor described above
            // therefore depends on how SignalGrade is ordered: a better measured grade is kept,
            // and a worse one is lifted.
            4 -> minOf(measured, SignalGrade.GOOD)
            3 -> minOf(measured, SignalGrade.FAIR)
            else -> measured
        }

    // --- facts ------------------------------------------------------------

    fun facts(m: Measurement): Facts {
        // Samples without an RSRP are dropped, so the min, max and median use only real readings.
        val rsrpSamples = m.samples.mapNotNull { it.rsrp }
        // Медиана по выборкам; без выборок — уровень из снимка соты.
        val rsrp = Stats.medianInt(rsrpSamples) ?: m.cell?.rsrp
        val rsrpMin = rsrpSamples.minOrNull()
        val rsrpMax = rsrpSamples.maxOrNull()
        // With no RSRP samples the swing is 0, so unstable can only be true when samples exist.
        val swing = if (rsrpMin != null && rsrpMax != null) rsrpMax - rsrpMin else 0

        val sinrSamples = m.samples.mapNotNull { it.sinr }
        // The median takes the upper middle for an even count. For example, four sorted values
        // pick index 2.
        val sinr = if (sinrSamples.isEmpty()) m.cell?.sinr
                   else sinrSamples.sorted()[sinrSamples.size / 2]

        val measuredGrade = gradeOf(m.tech, rsrp)
        val grade = reconcileWithBars(measuredGrade, m.bars)
        // True only when bar reconciliation actually changed the grade. findings() uses this to
        // explain the mismatch.
        val barsDisagree = grade != measuredGrade

        val cells = m.samples.mapNotNull { it.ci }.distinct()
        // Samples without a ci are ignored. More than two distinct cells, or enough recorded cell
        // changes, counts as hopping.
        val cellHopping = m.cellChanges >= Thresholds.CELL_CHANGES_EDGE || cells.size > 2

        val expected = Thresholds.expectedMbps(m.tech)
        // A download that ran but failed is treated as no speed at all, the same as no download.
        val down = m.download?.takeIf { it.ok }?.mbps
        val up = m.upload?.takeIf { it.ok }?.mbps
        // speedRatio is null exactly when down is null. The !! uses below rely on each one being
        // guarded by down != null.
        val speedRatio = down?.let { it / expected }

        // Latency and jitter come only from pings that got an answer.
        val latency = m.ping?.takeIf { it.answered }?.avgMs
        val jitter = m.ping?.takeIf { it.answered }?.jitterMs
        // Loss is taken whenever at least one ping was sent, so a fully unanswered run still
        // yields a loss figure.
        val loss = m.ping?.takeIf { it.sent > 0 }?.lossPct

        // --- детекторы ---
        val radioGood = grade == SignalGrade.EXCELLENT || grade == SignalGrade.GOOD
        // FAIR and UNKNOWN grades are neither good, weak nor edge, so they block throttle
        // detection without triggering weak-signal verdicts.
        val radioWeak = grade == SignalGrade.POOR
        val radioEdge = grade == SignalGrade.EDGE

        // A missing SINR never counts as bad quality.
        val qualityBad = (sinr != null && sinr < Thresholds.SINR_BAD_BELOW)
        val latencyBad = (latency != null && latency > Thresholds.PING_BAD_ABOVE) ||
            (jitter != null && jitter > Thresholds.JITTER_BAD_ABOVE)
        val lossBad = loss != null && loss >= Thresholds.LOSS_BAD_FROM
        val dnsSlow = m.dnsMs != null && m.dnsMs > Thresholds.DNS_WARN_ABOVE

        val speedLow = down != null &&
            (speedRatio!! < Thresholds.SPEED_LOW_RATIO || down < Thresholds.SPEED_BAD_ABSOLUTE)
        // For example, with 50 Mbps expected, 5 Mbps gives a ratio of 0.1 and is both bad and
        // low. 15 Mbps gives 0.3 and is only low. Anything under 1 Mbps is both, whatever the
        // ratio.
        val speedBad = down != null &&
            (speedRatio!! < Thresholds.SPEED_BAD_RATIO || down < Thresholds.SPEED_BAD_ABSOLUTE)
        // Fine speed needs both the absolute floor and the ratio. A fast result on a cell with a
        // high expected speed can still fail the ratio.
        val speedFine = down != null && down >= Thresholds.SPEED_FINE_ABSOLUTE &&
            speedRatio!! >= Thresholds.SPEED_LOW_RATIO

        // Needs a download that ran and failed. With no download attempt at all, data is never
        // considered dead.
        val dataDead = m.download?.ok == false && m.ping?.answered != true
        // Either a successful download or an answered ping counts as proof that the internet was
        // reached.
        val internetProven = down != null || m.ping?.answered == true

        // Хороший уровень, чистый сигнал и задержка, но скорость низкая — похоже на ограничение скорости
        val throttleSuspect = down != null && down < Thresholds.THROTTLE_SUSPECT_BELOW && speedLow && radioGood &&
            !qualityBad && (latency == null || latency <= Thresholds.THROTTLE_PING_OK) && !lossBad && !latencyBad

        // Загруженность соты подозреваем только при нормальном уровне;
        // случай ограничения скорости сюда не относится.
        val congestionSuspect = !radioWeak && !radioEdge &&
            (qualityBad || latencyBad || lossBad || (speedLow && !throttleSuspect))

        // Confidence is LOW whenever either the level or the cell snapshot is missing, even if
        // speed and ping succeeded.
        val confidence = when {
            rsrp == null || m.cell == null -> Confidence.LOW
            down != null && m.ping?.answered == true -> {
                // HIGH also needs at least 8 samples; fewer samples with full results give MEDIUM.
                if (m.samples.size >= 8) Confidence.HIGH else Confidence.MEDIUM
            }
            else -> Confidence.MEDIUM
        }

        return Facts(
            rsrp = rsrp, rsrpMin = rsrpMin, rsrpMax = rsrpMax, swingDb = swing,
            unstable = swing >= Thresholds.UNSTABLE_SWING_DB,
            sinr = sinr, rsrq = m.cell?.rsrq,
            grade = grade, barsDisagree = barsDisagree,
            tech = m.tech, cellHopping = cellHopping,
            expectedMbps = expected, downMbps = down, upMbps = up, speedRatio = speedRatio,
            latencyMs = latency, jitterMs = jitter, lossPct = loss, dnsMs = m.dnsMs,
            radioGood = radioGood, radioWeak = radioWeak, radioEdge = radioEdge,
            qualityBad = qualityBad, latencyBad = latencyBad, lossBad = lossBad, dnsSlow = dnsSlow,
            speedLow = speedLow, speedBad = speedBad, speedFine = speedFine,
            dataDead = dataDead, internetProven = internetProven,
            throttleSuspect = throttleSuspect,
            congestionSuspect = congestionSuspect,
            confidence = confidence,
        )
    }

    // --- тексты -----------------------------------------------------------

    private fun subtitle(m: Measurement, f: Facts, v: Verdict): String = when (v) {
        // Each verdict maps to exactly one subtitle; branches inside a verdict follow the same
        // flags evaluate() used.
        Verdict.INSUFFICIENT -> "Не удалось собрать замеры: система не отдала данные сети"
        // Roaming is checked only after SIM and data switch, so it is offered as a possible cause
        // only for an otherwise unexplained outage.
        Verdict.NO_DATA -> when {
            !m.simReady -> "SIM-карта не готова: нет регистрации в сети"
            !m.dataEnabled -> "Мобильные данные выключены в настройках телефона"
            m.roaming -> "Данные не ходят — возможно, запрещены в роуминге"
            else -> "Сеть зарегистрирована, но данные не ходят"
        }
        // WEAK_SIGNAL is reached either through radioEdge or through a POOR grade with poor speed,
        // hence the two texts.
        Verdict.WEAK_SIGNAL -> if (f.radioEdge) "Уровень на грани: сюда почти не добивает"
                               else "Сигнал слабый, и скорость это подтверждает"
        Verdict.CELL_EDGE -> "Телефон перескакивает между вышками: сота менялась во время проверки"
        Verdict.OLD_NETWORK -> "Телефон работает через ${m.tech.label} — отсюда и скорость"
        Verdict.THROTTLED -> "Сигнал, качество и задержка в порядке, а скорость упёрлась в ровный потолок"
        // Quality, then loss, then latency is the order of explanation. The last text covers
        // verdicts reached through low speed alone, including the speedBad fallback.
        Verdict.CONGESTED -> if (f.qualityBad) "Уровень хороший, но качество сигнала низкое: сота зашумлена"
        else if (f.lossBad) "Уровень хороший, но пакеты теряются"
        else if (f.latencyBad) "Уровень хороший, но задержка большая: сота загружена"
        else "Уровень хороший, а скорость много ниже обычной для такой соты"
        // OK can still have an unmeasured or merely unremarkable speed, so three wordings are kept
        // apart.
        Verdict.OK -> if (f.speedFine) "Сигнал в порядке, скорость соответствует технологии"
        else if (f.downMbps == null) "Сигнал в порядке; скорость измерить не удалось"
        else "Связь работает, замечаний нет"
    }

    /**
     * Lines are appended in a fixed order: identity, radio, speed, latency, DNS, then environment
     * notes.
     */
    private fun findings(m: Measurement, f: Facts): List<String> = buildList {
        // A missing operator name is replaced by a fixed phrase, so the first line is always
        // present.
        val op = m.operator?.let { "$it, " } ?: "оператор не определён, "
        add("$op${m.tech.label}")

        f.rsrp?.let { r ->
            val mm = if (f.rsrpMin != null && f.rsrpMax != null && f.swingDb > 0)
                " (от ${Fmt.dbm(f.rsrpMin)} до ${Fmt.dbm(f.rsrpMax)})" else ""
            add("Уровень ${f.grade.label}: ${Fmt.dbm(r)}$mm")
        }
        if (m.bars != null) add("Шкала телефона: ${m.bars} из 4")
        if (f.barsDisagree)
            // A present 5G level selects the explanation that the bars follow 5G while RSRP was
            // measured on the anchoring LTE cell.
            add(if (m.nrRsrp != null)
                    "Палки нарисованы по 5G, а уровень измерен на соте LTE, к которой телефон подключён (5G добавлен поверх неё): при таком режиме это норма"
                else "Шкала телефона выше измеренного уровня — считаем по шкале: скорее всего, система отдала уровень не той соты")
        m.nrRsrp?.let { add("Уровень 5G: ${Fmt.dbm(it)}") }
        f.sinr?.let { add("Качество сигнала SINR ${Fmt.db(it)}") }
        f.rsrq?.let { add("RSRQ ${Fmt.db(it.toDouble())}") }
        if (f.unstable) add("Уровень скачет: размах ${f.swingDb} дБ за проверку")
        if (f.cellHopping) add("Сота менялась во время проверки")
        m.cell?.distanceKm?.let { add("До вышки примерно ${Fmt.one(it)} км") }
        f.downMbps?.let { add("Скорость из интернета ${Fmt.mbps(it)} (обычная для ${m.tech.label} — около ${Fmt.mbps(f.expectedMbps)})") }
        val dl = m.download
        // A failed download has no speed in Facts, so it is reported separately here.
        if (dl != null && !dl.ok) add("Закачка не прошла")
        f.upMbps?.let { add("Скорость в интернет ${Fmt.mbps(it)}") }
        // A missing jitter is printed as zero rather than omitted.
        f.latencyMs?.let { add("Задержка ${Fmt.ms(it)}, разброс ${Fmt.ms(f.jitterMs ?: 0.0)}") }
        // Zero loss is not listed.
        f.lossPct?.takeIf { it > 0 }?.let { add("Потери пакетов ${Fmt.pct(it)}") }
        f.dnsMs?.let { add("Адрес сайта ищется за $it мс") }
        if (m.wifiConnected && m.cellularUsed) add("Телефон был подключён к Wi-Fi — замер шёл через мобильную сеть")
        if (m.roaming) add("Телефон в роуминге")
        if (!m.neighborsKnown) add("Соседние соты не видны: нет доступа к местоположению")
    }

    /**
     * The LinkedHashMap keeps insertion order and the first text for each id. For example, under
     * CONGESTED the DNS advice shares RETRY_LATER with an earlier entry and is dropped.
     */
    private fun advice(m: Measurement, f: Facts, v: Verdict): List<Advice> {
        val out = LinkedHashMap<AdviceId, Advice>()
        fun add(id: AdviceId, text: String) { if (id !in out) out[id] = Advice(id, text) }

        when (v) {
            Verdict.NO_DATA -> {
                if (!m.dataEnabled) add(AdviceId.ENABLE_DATA, "Включите мобильные данные: в шторке или в настройках сети")
                if (m.roaming) add(AdviceId.ROAMING_DISABLED, "Вы в роуминге — проверьте, разрешена ли передача данных в роуминге и есть ли на неё пакет")
                // Airplane-mode and package checks are always advised for NO_DATA, whatever the
                // cause.
                add(AdviceId.TOGGLE_AIRPLANE, "Включите и выключите режим полёта: телефон заново зарегистрируется в сети")
                add(AdviceId.CHECK_PACKAGE, "Проверьте баланс и остаток пакета: при нуле сеть есть, а данные не ходят")
            }
            Verdict.WEAK_SIGNAL -> {
                add(AdviceId.MOVE_TO_WINDOW, "Подойдите к окну: стены и особенно фольгированный утеплитель съедают сигнал сильнее расстояния до вышки")
                add(AdviceId.GO_OUTSIDE, "Проверьте на улице. Если снаружи связь хорошая, дело в здании, а не в сети оператора")
                add(AdviceId.HAND_ON_ANTENNA, "Не закрывайте телефон ладонью снизу: антенна проходит по краю корпуса")
                if (f.radioEdge) add(AdviceId.EXTERNAL_ANTENNA, "На таком уровне помогает только вынесенная наружу антенна или модем с усилителем — переставить телефон недостаточно")
            }
            Verdict.CELL_EDGE -> {
                add(AdviceId.STAND_STILL, "Замер снят на ходу или на стыке двух вышек. Повторите стоя на месте: на границе сот телефон переключается и теряет скорость")
                add(AdviceId.LOCK_NETWORK_MANUALLY, "Если это ваше постоянное место, попробуйте в настройках сети выбрать оператора вручную — телефон перестанет метаться")
            }
            Verdict.OLD_NETWORK -> {
                add(AdviceId.CHECK_PREFERRED_NETWORK, "Проверьте в настройках SIM-карты тип сети: там может стоять «только 3G» или «2G», и телефон не пойдёт в 4G, даже если он есть")
                add(AdviceId.TOGGLE_AIRPLANE, "Включите и выключите режим полёта: телефон, свалившийся на 3G, часто так и остаётся на нём до перерегистрации")
            }
            Verdict.THROTTLED -> {
                add(AdviceId.CHECK_PACKAGE, "Проверьте остаток пакета в личном кабинете: после исчерпания оператор режет скорость, а связь остаётся отличной — ровно то, что видно в этой проверке")
                add(AdviceId.CHECK_TARIFF_SPEED, "Посмотрите условия тарифа: на дешёвых тарифах и на раздаче скорость ограничивают постоянно")
            }
            Verdict.CONGESTED -> {
                add(AdviceId.RETRY_LATER, "Повторите проверку в другое время: сота перегружена вечером и в час пик, а ночью та же связь работает нормально")
                if (f.qualityBad) add(AdviceId.LOCK_NETWORK_MANUALLY, "Качество сигнала низкое при хорошем уровне — это помехи от соседних сот. Иногда помогает выбрать сеть вручную или сменить место на пару десятков метров")
                add(AdviceId.USE_WIFI, "Для тяжёлых дел — видео, обновлений — используйте Wi-Fi, пока сота занята")
            }
            Verdict.OK, Verdict.INSUFFICIENT -> {}
        }

        // DNS advice is skipped for NO_DATA, where no lookup result would matter.
        if (v != Verdict.NO_DATA && f.dnsSlow)
            add(AdviceId.RETRY_LATER, "Адреса сайтов ищутся медленно (${f.dnsMs} мс) — страницы будут открываться с задержкой даже при нормальной скорости")

        // Missing permission takes precedence over disabled location, so only one location tip
        // appears.
        if (!m.locationGranted) add(AdviceId.LOCATION_NEEDED, "Дайте доступ к местоположению: без него Android не отдаёт данные соты, и проверка видит только скорость")
        else if (!m.locationEnabled) add(AdviceId.LOCATION_NEEDED, "Включите геолокацию в шторке: с выключенной система скрывает данные соты")
        if (!m.phoneStateGranted) add(AdviceId.PHONE_STATE_NEEDED, "Разрешите доступ к состоянию телефона — без него не виден признак 5G и тип сети данных")
        if (!m.cellularUsed) add(AdviceId.CELLULAR_NOT_USED, "Мобильную сеть поднять не удалось: скорость измерена не через неё. Проверьте, включены ли мобильные данные")
        // Every problem verdict gets the share-with-operator advice; OK and INSUFFICIENT do not.
        if (v != Verdict.OK && v != Verdict.INSUFFICIENT)
            add(AdviceId.SEND_TO_OPERATOR, "Отправьте отчёт в поддержку оператора кнопкой «Поделиться»: с числами разговор идёт иначе, чем с «плохо ловит»")
        if (!m.sharingEnabled)
            add(AdviceId.HELP_MAP, "Включите отправку замеров — из них строится карта качества связи, по которой видно, у какого оператора здесь работает интернет")

        // Verdict-specific advice is inserted first, so the cap drops permission, sharing and map
        // tips before it drops the main remedies.
        return out.values.take(Thresholds.MAX_ADVICE)
    }
}
