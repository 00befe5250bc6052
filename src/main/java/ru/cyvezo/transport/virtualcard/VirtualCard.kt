/*
 * Card data that is Serializable, so the card store can keep a whole card as one Java-serialized
 * value. The file classes wrap raw bytes or a list of records.
 */
package ru.cyvezo.transport.virtualcard

import java.io.Serializable

/**
 * A virtual CIPURSE card: its MF (3F00), image records (5F01), IDF (5F02) and VRF (5F03).
 * serverHash and serverTime tell which server state the files match; a reader's update clears them.
 */
data class VirtualCard(
    val vid: Long,
    val serverHash: String?,
    val serverTime: Long?,
    val expDate: Long,
    val file3F00: BinaryFile,
    val file5F01: LinearRecordFile?,
    val file5F02: BinaryFile?,
    val file5F03: BinaryFile?,
    val token: String,
    val type: Int
) : Serializable

/**
 * A plain class, so the equals of the VirtualCard data class compares files by reference, not by
 * content.
 */
class BinaryFile(val data: ByteArray) : Serializable

class LinearRecordFile(val records: List<ByteArray>) : Serializable

/**
 * Result of the card store's expiry check.
 */
enum class VirtualCardExpDateStatus { VALID, EXPIRED }

/** How the user dressed the card. */
class VirtualCardVisualInfo(val color: Int?, val name: String?)

/** The card's own colour, or the default one. */
class VirtualCardColor(val default: Int)
