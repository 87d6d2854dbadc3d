package tech.solnovia.dto

enum class CheckRequestType {
    WAGERING_START,
    INTERVAL,
    FORCE_CHANGE_IP;

    /**
     * Every check outside the interval chain is a forced one.
     */
    val isForceCheck: Boolean get() = this != INTERVAL
}
