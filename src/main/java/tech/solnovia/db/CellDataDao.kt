/*
 * Room queries over cell_data. They read unsent rows, mark rows sent by id, delete sent rows or
 * rows last seen before a cutoff, and bulk-insert new rows.
 */
package tech.solnovia.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CellDataDao {
    @Query("SELECT * FROM cell_data WHERE sent = 0")
    suspend fun getNotSent(): List<CellData>

    @Query("UPDATE cell_data SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)

    @Query("DELETE FROM cell_data WHERE sent = 1")
    suspend fun deleteSent()

    /**
     * Strictly less than: a row seen exactly at time stays.
     */
    @Query("DELETE FROM cell_data WHERE lastSeen < :time")
    suspend fun deleteOlderThan(time: Long)

    @Insert
    suspend fun insertAll(rows: List<CellData>)
}
