package ru.daltator.app.net

/** Этап тестовой сессии — ровно то, что показываем пользователю в этапах прогресса. */
enum class Stage(val title: String) {
    /**
     * Entry order sets ordinal and entries order, so reordering changes both.
     */
    PREPARING("Поднимаю мобильную сеть"),
    CELL("Смотрю, на какой соте телефон"),
    PING("Проверяю задержку"),
    DNS("Проверяю, как ищутся адреса сайтов"),
    DOWNLOAD("Меряю скорость из интернета"),
    UPLOAD("Меряю скорость в интернет"),
    EVALUATING("Разбираю, что получилось"),
}
