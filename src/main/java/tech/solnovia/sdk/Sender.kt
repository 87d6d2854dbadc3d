/*
 * The sending side: a readiness flag and a suspending send per session.
 */
package tech.solnovia.sdk

interface Sender {
    val readyForSend: Boolean

    suspend fun send(session: Session)
}
