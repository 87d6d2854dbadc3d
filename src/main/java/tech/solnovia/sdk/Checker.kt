/*
 * Runs one check of the given type; OldCheckerTest shows that a null result schedules no further
 * check.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

interface Checker {
    suspend fun check(
        session: Session,
        type: CheckRequestType,
        isRestoreCheck: Boolean,
        verifyDataSync: suspend (Session) -> Unit
    ): CheckResult?
}
