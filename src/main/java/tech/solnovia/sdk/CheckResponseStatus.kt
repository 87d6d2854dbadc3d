package tech.solnovia.sdk

/**
 * A waiting answer is allowed too, so that the checks go on.
 */
enum class CheckResponseStatus(val allowed: Boolean) {
    ALLOWED(true),
    WAITING(true),
    DENIED(false)
}
