/*
 * Enumerates the closed set of advice kinds; every Advice carries exactly one of them as its id,
 * alongside its free-form text.
 */
package ru.daltator.app.rules

enum class AdviceId {
    MOVE_TO_WINDOW,
    GO_OUTSIDE,
    HAND_ON_ANTENNA,
    EXTERNAL_ANTENNA,
    RETRY_LATER,
    LOCK_NETWORK_MANUALLY,
    STAND_STILL,
    CHECK_PACKAGE,
    CHECK_TARIFF_SPEED,
    ENABLE_DATA,
    ROAMING_DISABLED,
    CHECK_PREFERRED_NETWORK,
    TOGGLE_AIRPLANE,
    USE_WIFI,
    SEND_TO_OPERATOR,
    HELP_MAP,
    LOCATION_NEEDED,
    PHONE_STATE_NEEDED,
    CELLULAR_NOT_USED,
}
