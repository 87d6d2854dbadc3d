package tech.solnovia

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers

/**
 * A value that threads read and write as a whole.
 */
class AtomicReference<T>(@Volatile var value: T)

/**
 * An immutable map swapped as a whole, so readers always see a consistent snapshot.
 */
class CasMap<K, V> {
    private val ref = java.util.concurrent.atomic.AtomicReference<Map<K, V>>(emptyMap())

    operator fun set(key: K, value: V) = update { it + (key to value) }

    fun snapshot(): Map<K, V> = ref.get()

    fun update(transform: (Map<K, V>) -> Map<K, V>) {
        while (true) {
            val current = ref.get()
            if (ref.compareAndSet(current, transform(current))) return
        }
    }

    fun clear() = ref.set(emptyMap())
}

fun newCoroutineContext(name: String): CoroutineContext = Dispatchers.Default + CoroutineName(name)

/**
 * A monotonic clock reading, only meant to be compared with and subtracted from another.
 */
val now: Duration get() = System.nanoTime().nanoseconds

/**
 * Nothing is frozen on the JVM: the receiver comes back unchanged.
 */
fun <T> T.freeze(): T = this

fun getConfigDirectory(name: String): String =
    File(System.getProperty("user.home"), name).apply { mkdirs() }.path

fun readTextFromFile(path: String): String? = File(path).takeIf { it.exists() }?.readText()

fun writeTextIntoFile(path: String, text: String) = File(path).writeText(text)
