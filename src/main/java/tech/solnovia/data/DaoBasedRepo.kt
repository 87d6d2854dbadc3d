/*
 * Turns suspend DAO hooks into blocking calls that run on the IO dispatcher, and caches the last
 * loaded set. A read stores its result only while the cache is empty, and append, delete and
 * deleteOld clear the cache so the next read reloads. The hasEmpty flag is set when append
 * receives an empty set. While it is set and nothing is cached, reads return an empty set without
 * querying. Subclasses supply saving, marking as sent, pruning and loading.
 */
package tech.solnovia.data

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import tech.solnovia.dto.Item
import tech.solnovia.sdk.Repository

internal abstract class DaoBasedRepo<T: Item> : Repository<T> {
    private val cachedRef = AtomicReference<Set<T>?>(null)
    private val hasEmpty = AtomicBoolean(false)

    override fun getItems(): Set<T>? {
        // The cached set is served until append, delete or deleteOld clears it; an empty one
        // gives null, as the first read did.
        cachedRef.get()?.let { cached -> return cached.takeIf { it.isNotEmpty() } }
        // This returns a non-null empty set, unlike the null returned for an empty DAO result.
        if (hasEmpty.get()) return emptySet<T>()
        return runBlocking {
            withContext(Dispatchers.IO) {
                getItemsFromDao().also {
                    // compareAndSet keeps any set that another thread cached in the meantime.
                    cachedRef.compareAndSet(null, it)
                }.takeIf {
                    it.isNotEmpty()
                }
            }
        }
    }

    override fun hasItems(): Boolean = getItems() != null


    override fun append(items: Set<T>) {
        runBlocking {
            // The flag is set before the write, so it reflects only the latest append.
            hasEmpty.set(items.isEmpty())
            withContext(Dispatchers.IO) {
                saveItemsToDao(items)
            }
            cachedRef.set(null)
        }
    }

    abstract suspend fun saveItemsToDao(items: Set<T>)

    override fun delete(items: Set<T>) {
        runBlocking {
            // An empty delete just clears the flag and touches no rows.
            if (items.isEmpty()) {
                hasEmpty.set(false)
            } else {
                withContext(Dispatchers.IO) {
                    // Items without a localId are skipped. For example, 1,200 ids are marked in
                    // batches of 500, 500 and 200.
                    items.mapNotNull { it.localId }.chunked(BATCH_SIZE).forEach {
                        markSentInDao(it)
                    }
                    // Pruning runs after marking, so rows that were just marked sent are removed
                    // too.
                    deleteOldData()
                }
            }
            cachedRef.set(null)
        }
    }

    abstract suspend fun markSentInDao(ids: List<Long>)

    abstract suspend fun deleteOldData()

    abstract suspend fun getItemsFromDao(): Set<T>

    /**
     * The Nothing return type means every call throws.
     */
    override fun replace(items: Set<T>): Nothing {
        throw UnsupportedOperationException()
    }

    override fun deleteOld() {
        runBlocking {
            withContext(Dispatchers.IO) {
                deleteOldData()
            }
            cachedRef.set(null)
        }
    }

    private companion object {
        const val BATCH_SIZE = 500
    }
}
