/*
 * Tests CellRepository against an in-memory Room database that is built before each test and
 * closed after it, so no rows carry over. One test checks that appended items come back equal and
 * that deleting them empties both the repository and the table. Another checks that an empty
 * append reads as an empty set rather than null. A third checks that deleteOld keeps only rows
 * seen within the last ten minutes.
 */
package tech.solnovia.data

import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.solnovia.db.SolnoviaDatabase
import tech.solnovia.dto.CellItem

@RunWith(RobolectricTestRunner::class)
class CellRepositoryTest {
    private lateinit var database: SolnoviaDatabase
    private lateinit var repository: CellRepository

    @Before
    fun openDatabase() {
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SolnoviaDatabase::class.java).build()
        repository = CellRepository(database.cellDataDao())
    }

    @After
    fun closeDatabase() = database.close()

    /**
     * Items differ only in cid and lastSeen; localId is outside equality, so items read back
     * compare equal to the ones appended.
     */
    private fun item(cid: Long, lastSeen: Long = System.currentTimeMillis()) =
        CellItem(7, cid, -80, "LTE", lastSeen, 1000, 900, "250", "01", null, null, "")

    /**
     * Counts rows straight from SQLite, so the check sees the table itself rather than the
     * repository's view of it.
     */
    private fun rowCount() =
        database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM cell_data").use {
            it.moveToFirst()
            it.getInt(0)
        }

    @Test
    fun appendedItemsComeBackUntilDeleted() {
        val items = setOf(item(1), item(2))
        repository.append(items)
        assertEquals(items, repository.getItems())
        assertTrue(repository.hasItems())
        repository.delete(repository.getItems()!!)
        // Deleting every item leaves getItems null, not an empty set.
        assertNull(repository.getItems())
        assertFalse(repository.hasItems())
        assertEquals(0, rowCount())
    }

    @Test
    fun emptyAppendGivesAnEmptySet() {
        // An empty append leaves getItems an empty set, unlike the null seen after a full delete.
        repository.append(emptySet())
        assertEquals(emptySet<CellItem>(), repository.getItems())
    }

    @Test
    fun deleteOldRemovesRowsSeenOverTenMinutesAgo() {
        val now = System.currentTimeMillis()
        // 11 and 9 minutes old straddle the ten-minute cutoff, so only cid 2 survives.
        repository.append(setOf(item(1, now - 11 * 60_000), item(2, now - 9 * 60_000)))
        repository.deleteOld()
        assertEquals(listOf(2L), repository.getItems()!!.map { it.cid })
    }
}
