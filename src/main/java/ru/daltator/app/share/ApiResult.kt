package ru.daltator.app.share

/** Ответ сервера карты: значение, отказ сервера или нет связи. */
sealed class ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>()

    /** Неудача любого рода; [message] — что сказать человеку. */
    sealed class Failed(val message: String) : ApiResult<Nothing>()

    /** Сервер ответил и отказал; [reason] — его слова. */
    class Refused(val reason: String) : Failed(reason)

    /** До сервера не достучались. */
    class Down(message: String) : Failed(message)
}
