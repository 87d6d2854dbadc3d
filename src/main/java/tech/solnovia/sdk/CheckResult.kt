/*
 * One check's answer: whether it was allowed, which check comes next and its interval.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

data class CheckResult(
    val status: CheckResponseStatus,
    val nextCheckType: CheckRequestType,
    val nextCheckInterval: Int
)
