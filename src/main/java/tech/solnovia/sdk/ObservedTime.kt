/*
 * A single hook that refreshes the observed time when it is called.
 */
package tech.solnovia.sdk

interface ObservedTime {
    fun updateObservedTime()
}
