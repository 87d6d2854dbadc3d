/*
 * A Room database holding only the cell_data table, at schema version 1, without schema export.
 */
package tech.solnovia.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CellData::class], version = 1, exportSchema = false)
abstract class SolnoviaDatabase : RoomDatabase() {
    abstract fun cellDataDao(): CellDataDao
}
