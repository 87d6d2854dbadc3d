/*
 * A set-based store of items; getItems may give null, as CellRepositoryTest shows for a fully
 * deleted store.
 */
package tech.solnovia.sdk

interface Repository<T> {
    fun getItems(): Set<T>?

    fun hasItems(): Boolean

    fun append(items: Set<T>)

    fun delete(items: Set<T>)

    fun replace(items: Set<T>)

    fun deleteOld()
}
