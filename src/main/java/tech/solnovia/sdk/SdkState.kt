package tech.solnovia.sdk

enum class SdkState {
    LOGGED_CONNECTING,
    LOGGED,
    WAGERING_CONNECTING,
    WAGERING,
    LOGGED_ERROR;

    /**
     * A connecting state turns into its connected state; every other state stays.
     */
    fun withConnectingDone(): SdkState = when (this) {
        LOGGED_CONNECTING -> LOGGED
        WAGERING_CONNECTING -> WAGERING
        else -> this
    }
}
