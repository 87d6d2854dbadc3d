/*
 * Tells whether the collected data was refreshed within the given period.
 */
package tech.solnovia.sdk

import kotlin.time.Duration

interface CollectedData {
    fun isUpdatedDuring(period: Duration): Boolean
}
