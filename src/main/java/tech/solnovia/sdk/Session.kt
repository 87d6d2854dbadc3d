/*
 * A session, reduced here to whether it is still active.
 */
package tech.solnovia.sdk

interface Session {
    val isActive: Boolean
}
