/*
 * Something stored locally; localId is null until a row id is assigned.
 */
package tech.solnovia.dto

interface Item {
    val localId: Long?
}
