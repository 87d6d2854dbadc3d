/*
 * A Room row for one observed cell in cell_data. id is generated on insert when left at 0, and
 * sent is false for a new row. toCellItem turns a row into the CellItem DTO. It adds an operator
 * name, which the row does not store, and copies the row id into localId outside the constructor,
 * so the id takes no part in equality.
 */
package tech.solnovia.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import tech.solnovia.dto.CellItem

@Entity(tableName = "cell_data")
data class CellData(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lac: Int,
    val cid: Long,
    val signalStrength: Int,
    val cellType: String,
    val lastSeen: Long,
    val elapsedRealtimeMillis: Long,
    val uptimeMillis: Long,
    val mcc: String?,
    val mnc: String?,
    val rfcn: Int?,
    val psc: Int?,
    val sent: Boolean = false
) {
    companion object {
        fun toCellItem(data: CellData, operatorName: String) = CellItem(
            lac = data.lac,
            cid = data.cid,
            signalStrength = data.signalStrength,
            cellType = data.cellType,
            lastSeen = data.lastSeen,
            elapsedRealtimeMillis = data.elapsedRealtimeMillis,
            uptimeMillis = data.uptimeMillis,
            mcc = data.mcc,
            mnc = data.mnc,
            rfcn = data.rfcn,
            psc = data.psc,
            operatorName = operatorName
        ).apply { localId = data.id }
    }
}
