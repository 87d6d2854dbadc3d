package tech.solnovia.dto

/**
 * localId is kept out of the constructor, so that it takes no part in equality.
 */
data class CellItem(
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
    val operatorName: String
) : Item {
    override var localId: Long? = null
}
