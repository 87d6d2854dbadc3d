/*
 * Keeps cell observations in a DAO-backed table and supplies the storage hooks that DaoBasedRepo
 * calls. Writes copy each CellItem field into a CellData row, and reads turn the rows not yet sent
 * back into CellItems. Pruning drops rows already marked sent and rows older than ten minutes.
 */
package tech.solnovia.data

import java.util.concurrent.TimeUnit

import tech.solnovia.db.CellData
import tech.solnovia.db.CellDataDao
import tech.solnovia.dto.CellItem

internal class CellRepository(
    private val cellDataDao: CellDataDao
) : DaoBasedRepo<CellItem>() {

    override suspend fun deleteOldData() {
        cellDataDao.deleteSent()
        // The cutoff is now minus 600,000 ms, so at a clock of 1,000,000 ms it is 400,000 ms.
        cellDataDao.deleteOlderThan(System.currentTimeMillis() - CELL_OUTDATE_PERIOD)
    }

    override suspend fun getItemsFromDao(): Set<CellItem> =
        cellDataDao.getNotSent().map { CellData.toCellItem(it, "") }.toSet()

    override suspend fun markSentInDao(ids: List<Long>) =
         cellDataDao.markSent(ids)

    override suspend fun saveItemsToDao(items: Set<CellItem>) {
        cellDataDao.insertAll(items.map {
            CellData(
                lac = it.lac,
                cid = it.cid,
                signalStrength = it.signalStrength,
                cellType = it.cellType,
                lastSeen = it.lastSeen,
                elapsedRealtimeMillis = it.elapsedRealtimeMillis,
                uptimeMillis = it.uptimeMillis,
                mcc = it.mcc,
                mnc = it.mnc,
                rfcn = it.rfcn,
                psc = it.psc
            )
        })
    }

    private companion object {
        /**
         * Ten minutes converted to milliseconds is 600,000.
         */
        val CELL_OUTDATE_PERIOD =
            TimeUnit.MILLISECONDS.convert(10L, TimeUnit.MINUTES)
    }
}
