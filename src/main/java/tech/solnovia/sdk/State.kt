/*
 * Shared SDK state: the last check answer, the current state and the activity and login flags;
 * update replaces the state.
 */
package tech.solnovia.sdk

interface State {
    val lastCheckResult: CheckResult
    val sdkState: SdkState
    val isActive: Boolean
    val isLoggedIn: Boolean

    fun update(newState: SdkState)
}
