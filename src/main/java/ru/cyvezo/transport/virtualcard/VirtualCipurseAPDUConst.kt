/*
 * Command bytes and status words as byte arrays, each decoded from hex once, when its object is
 * first used. The arrays are shared and mutable, so anything that writes into one changes it for
 * every later comparison.
 */
package ru.cyvezo.transport.virtualcard

import util.HexDecoder

/**
 * ISO 7816-4 commands, each as long as the worker compares it. An update carries its data length
 * in two bytes: 32 bytes for the IDF, 64 for an image record.
 */
object VirtualCipurseAPDUConst {
    val SELECT_SERVICE_PREFIX = HexDecoder.decode("00A40400")
    val SELECT_MF = HexDecoder.decode("00A40000023F00")
    val SELECT_FILE_PREFIX = HexDecoder.decode("00A4020C02")
    val FID_ID_INFO = HexDecoder.decode("5F10")
    val READ_BF_PREFIX_00 = HexDecoder.decode("00B0")
    val READ_BF_PREFIX = HexDecoder.decode("04B0")
    val READ_LF_PREFIX = HexDecoder.decode("00B2")
    val READ_IDF = HexDecoder.decode("00B0820000")
    val READ_VRF = HexDecoder.decode("00B0830000")
    val READ_IMAGE_POSTFIX = HexDecoder.decode("0C00")
    val UPDATE_BF_PREFIX = HexDecoder.decode("00D6")
    val UPDATE_LF_PREFIX = HexDecoder.decode("00DC")
    val UPDATE_IDF_PREFIX = HexDecoder.decode("00D682000020")
    val UPDATE_IMAGE_POSTFIX = HexDecoder.decode("0C0040")
    val CHALLENGE_PREFIX = HexDecoder.decode("0084000016")
    val AUTH_PREFIX = HexDecoder.decode("0082000020")
    val FINISH_PREFIX = HexDecoder.decode("80F0000000")
}

/**
 * Two-byte status words that end a response.
 */
object VirtualCipurseStatusWord {
    val SUCCESS = HexDecoder.decode("9000")
    val ERROR = HexDecoder.decode("6F00")
    val RECORD_NOT_FOUND = HexDecoder.decode("6A83")
}
