/*
 * Pings for a session and returns whether the ping got through.
 */
package tech.solnovia.sdk

interface Pinger {
    suspend fun doPing(session: Session): Boolean
}
