/*
 * Gives access to the collected data and refreshes it on update.
 */
package tech.solnovia.sdk

interface Environment {
    val collectedData: CollectedData

    fun update()
}
