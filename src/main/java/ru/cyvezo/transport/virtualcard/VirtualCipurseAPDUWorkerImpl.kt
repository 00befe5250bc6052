/*
 * Emulates a contactless card over host card emulation. processAPDU sorts each command APDU by its
 * leading bytes and hands it to one handler, which returns the response data with a status word
 * appended, or else an error word. The handlers share session state in the private fields: SELECT
 * MF loads the card and its VUID, selecting the service AID starts a session, challenge and auth
 * run a two-step check through the crypto worker, and only after that do reads and updates of the
 * card files succeed. Selecting the PACS AID enters a second mode that only serves an identity
 * record built from the VUID. Handlers report progress through AppContextHolder.setCardStatus, and
 * the card worker persists every update.
 */
package ru.cyvezo.transport.virtualcard

import util.HexDecoder
import util.HexEncoder
import util.ApduLogger
import util.CipurseUtils

import state.AppContextHolder

import java.security.SecureRandom
import java.util.Calendar
import java.util.concurrent.TimeUnit

import ru.cyvezo.transport.App

class VirtualCipurseAPDUWorkerImpl(
    private val cardWorker: VirtualCipurseCardWorker,
    private val cryptoWorker: VirtualCipurseCryptoWorker
) : VirtualCipurseAPDUWorker {

    /**
     * Status codes passed to AppContextHolder.setCardStatus: READ on each select or read, WRITE on
     * an update, SUCCESS on finish, ERROR on a rejected command. WAIT and DISABLE are never set in
     * this class.
     */
    val CARD_SUCCESS = 3
    val CARD_WRITE = 2
    val CARD_READ = 1
    val CARD_WAIT = 0
    val CARD_DISABLE = -1
    val CARD_ERROR = -2

    /**
     * The card loaded by initCard. Each update replaces it in place, so later reads in the same
     * session see the new file contents.
     */
    private var mCard: VirtualCard? = null
    /**
     * Taken from the MF data on SELECT MF. Challenge, auth and the PACS identity record all need
     * it, and they answer ERROR while it is null.
     */
    private var mVUID: ByteArray? = null
    /**
     * Terminal challenge bytes from the last challenge command.
     */
    private var mTR: ByteArray? = null
    /**
     * Random bytes sent in the last challenge reply. Auth checks the terminal's answer against
     * them, so auth before any challenge fails with ERROR.
     */
    private var mPR: ByteArray? = null
    /**
     * Set after the PACS AID is selected. It blocks challenge, auth and update, and limits reads
     * to the identity record. Selecting the service AID clears it.
     */
    private var pacsMode = false
    /**
     * Set when the identity info file is selected in PACS mode. Every AID or MF select resets it.
     */
    private var idInfoSelected = false
    /**
     * Gate for reads and updates outside PACS mode. A matching auth sets it, and selecting the
     * service AID again clears it.
     */
    private var authStageComplete = false
    /**
     * True once an update has happened since the last non-MF select or finish. While it is true,
     * reading the VRF file does not raise App.syncPending.
     */
    private var cardUpdate = false

    init {
        ApduLogger.log(CipurseUtils.logger, "CARDINIT", "INIt VirtualCipurseAPDUWorker")
    }

    /**
     * Checks run in a fixed order and the first match wins, so an APDU that fits two prefixes goes
     * to the earlier handler. Anything unmatched sets CARD_ERROR and returns the error word.
     */
    override fun processAPDU(apdu: ByteArray): ByteArray {
        when {
            isSelectCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT")
                return select(apdu)
            }

            isReadFileCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS READ")
                return readFile(apdu)
            }

            isUpdateFileCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS UPDATE")
                return updateFile(apdu)
            }

            isChallengeCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS CHALLENGE")
                return challenge(apdu)
            }

            isAuthCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS AUTH")
                return auth(apdu)
            }

            isFinishCmd(apdu) -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS FINISH")
                return finish()
            }

            else -> {
                ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS UNKNOWN")
                AppContextHolder.setCardStatus(CARD_ERROR)
                return VirtualCipurseStatusWord.ERROR
            }
        }
    }

    private fun isSelectCmd(apdu: ByteArray): Boolean {
        try {
            // slice throws on an APDU shorter than its range, and the catch turns that into false,
            // so a too-short command is never treated as a select.
            if (apdu.slice(0..3).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX)
                || apdu.slice(0..6).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_MF)
                || apdu.slice(0..4).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_FILE_PREFIX)
            ) {
                return true
            }
        } catch (e: Exception) {
            //ignore
        }
        return false
    }

    private fun isReadFileCmd(apdu: ByteArray): Boolean {
        // take returns fewer bytes on a short APDU instead of throwing, so a short command simply
        // fails to match.
        return apdu.take(2).toByteArray().contentEquals(VirtualCipurseAPDUConst.READ_LF_PREFIX)
                || apdu.take(2).toByteArray().contentEquals(VirtualCipurseAPDUConst.READ_BF_PREFIX)
                || apdu.take(2).toByteArray().contentEquals(VirtualCipurseAPDUConst.READ_BF_PREFIX_00)
    }

    private fun isUpdateFileCmd(apdu: ByteArray): Boolean {
        return apdu.take(2).toByteArray().contentEquals(VirtualCipurseAPDUConst.UPDATE_LF_PREFIX)
                || apdu.take(2).toByteArray().contentEquals(VirtualCipurseAPDUConst.UPDATE_BF_PREFIX)
    }

    private fun isChallengeCmd(apdu: ByteArray): Boolean {
        return apdu.take(5).toByteArray().contentEquals(VirtualCipurseAPDUConst.CHALLENGE_PREFIX)
    }

    private fun isAuthCmd(apdu: ByteArray): Boolean {
        return apdu.take(5).toByteArray().contentEquals(VirtualCipurseAPDUConst.AUTH_PREFIX)
    }

    private fun isFinishCmd(apdu: ByteArray): Boolean {
        return apdu.take(5).toByteArray().contentEquals(VirtualCipurseAPDUConst.FINISH_PREFIX)
    }

    private fun successData(data: ByteArray): ByteArray {
        // Appends the success status word after the response data.
        return data + VirtualCipurseStatusWord.SUCCESS
    }

    //Selection
    private fun select(apdu: ByteArray): ByteArray {
        val retryCount = App.retryCount
        // When App.retryCount is 3, or zero or below, the next SELECT MF must pass the full
        // checkCardAvailable again.
        if (retryCount == 3 || retryCount <= 0) {
            App.cardCheckRequired = true
        }
        AppContextHolder.setCardStatus(CARD_READ)
        try {
            if (apdu.slice(0..6).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_MF)) {
                // Refused while the app is locked or an emulator is detected, before any card is
                // loaded.
                if (!AppContextHolder.isLocked() && !CipurseUtils.isEmulatorDetected()) {
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT MF");
                    initCard()
                    if (checkCardAvailable(mCard)) {
                        mVUID = getVUIDFromMF(mCard!!.file3F00)
                        // Clearing the flag lets later MF selects skip the full check until the
                        // retry count condition sets it again.
                        App.cardCheckRequired = false
                        idInfoSelected = false
                        // The reply is the same MF data the VUID was just taken from.
                        return successData(mCard!!.file3F00.data)
                    } else {
                        AppContextHolder.setCardStatus(CARD_ERROR)
                        return VirtualCipurseStatusWord.ERROR
                    }
                } else {
                    AppContextHolder.setCardStatus(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR
                }

            } else {
                // Any non-MF select ends the update marker of the previous session.
                cardUpdate = false
                // SELECT by AID: prefix, AID length, AID
                val serviceAid = HexDecoder.decode(CipurseUtils.serviceAidHex())
                val serviceSelectApdu =
                    VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX + HexDecoder.decode(CipurseUtils.length(serviceAid.size)) + serviceAid
                // The whole APDU must equal prefix, encoded length and AID exactly, so any extra
                // trailing byte such as an Le makes this branch miss.
                if (apdu.contentEquals(serviceSelectApdu)) {
                    authStageComplete = false
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT SERVICE")
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT SERVICE GET CARD")
                    // Starting the service resets the shared session and clears authStageComplete,
                    // so a new challenge and auth are needed before files can be read or written.
                    App.contextHolder.resetSession()
                    initCard()
                    pacsMode = false
                    idInfoSelected = false
                    return VirtualCipurseStatusWord.SUCCESS
                } else {
                    val pacsAid = HexDecoder.decode(CipurseUtils.pacsAidHex())
                    val pacsSelectApdu =
                        VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX + HexDecoder.decode(CipurseUtils.length(pacsAid.size)) + pacsAid
                    if (apdu.contentEquals(pacsSelectApdu)) {
                        // PACS selection keeps mCard and mVUID from the earlier MF select, and the
                        // identity record is built from that VUID.
                        pacsMode = true
                        idInfoSelected = false
                        return VirtualCipurseStatusWord.SUCCESS
                    } else if (pacsMode && apdu.slice(0..6).toByteArray()
                            .contentEquals(VirtualCipurseAPDUConst.SELECT_FILE_PREFIX + VirtualCipurseAPDUConst.FID_ID_INFO)
                    ) {
                        // Reached only in PACS mode; outside it, the same file select falls
                        // through to the error branch.
                        idInfoSelected = true
                        return VirtualCipurseStatusWord.SUCCESS
                    } else {
                        ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT UNKNOWN")
                        AppContextHolder.setCardStatus(CARD_ERROR)
                        return VirtualCipurseStatusWord.ERROR
                    }
                }
            }
        } catch (e: Exception) {
            ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS SELECT EXCEPTION")
            AppContextHolder.setCardStatus(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    //Read
    private fun readFile(apdu: ByteArray): ByteArray {
        AppContextHolder.setCardStatus(CARD_READ)
        try {
            // In PACS mode, only a read with the READ_BF_PREFIX_00 prefix after the identity info
            // file was selected is answered; every other read is an error.
            if (pacsMode) {
                if (apdu.slice(0..1)
                        .toByteArray()
                        .contentEquals(VirtualCipurseAPDUConst.READ_BF_PREFIX_00) && idInfoSelected
                ) {
                    return successData(generateIdInfo())
                }
                AppContextHolder.setCardStatus(CARD_ERROR)
                return VirtualCipurseStatusWord.ERROR
            } else {
                if (!authStageComplete) {
                    // Throwing here reuses the catch below, so a read before auth returns ERROR
                    // with CARD_ERROR set.
                    throw Exception()
                }
                when {
                    // These two compare the whole APDU, so the command, including any length byte,
                    // must match the constant exactly.
                    apdu.contentEquals(VirtualCipurseAPDUConst.READ_IDF) -> {
                        return successData(mCard!!.file5F02!!.data)
                    }

                    apdu.contentEquals(VirtualCipurseAPDUConst.READ_VRF) -> {
                        // A VRF read with no update in this session marks the app as needing a
                        // sync.
                        if (!cardUpdate) {
                            try {
                                App.syncPending = true
                            } catch (e: Exception) {
                                //ignore
                            }
                        }
                        return successData(mCard!!.file5F03!!.data)
                    }

                    apdu.slice(3..apdu.size - 1).toByteArray()
                        .contentEquals(VirtualCipurseAPDUConst.READ_IMAGE_POSTFIX) -> {
                        // The third APDU byte is a 1-based record number read as a signed byte. A
                        // value of 1 gives index 0. A value of 0, or any value from 0x80 up, gives
                        // a negative index and RECORD_NOT_FOUND, as does a number past the last
                        // record.
                        val requiredIndex = apdu[2] - 1
                        return if (requiredIndex >= 0 && mCard!!.file5F01!!.records.size > requiredIndex) {
                            successData(mCard!!.file5F01!!.records[requiredIndex])
                        } else {
                            VirtualCipurseStatusWord.RECORD_NOT_FOUND
                        }
                    }

                    else -> {
                        AppContextHolder.setCardStatus(CARD_ERROR)
                        return VirtualCipurseStatusWord.ERROR
                    }
                }
            }
        } catch (e: Exception) {
            AppContextHolder.setCardStatus(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    //Write
    private fun updateFile(apdu: ByteArray): ByteArray {
        try {
            if (pacsMode) {
                // Updates are refused in PACS mode and before auth, both through the catch below.
                throw Exception()
            }
            if (!authStageComplete) {
                throw Exception()
            }
            // The card is recorded as updated, the status is set to WRITE and cardUpdate is set
            // before the command kind is known. This also happens for an update that then returns
            // ERROR or RECORD_NOT_FOUND.
            cardWorker.putToUpdatedCardList(mCard!!.vid)
            AppContextHolder.setCardStatus(CARD_WRITE)
            cardUpdate = true
            return when {
                apdu.slice(0..5).toByteArray().contentEquals(VirtualCipurseAPDUConst.UPDATE_IDF_PREFIX) -> {
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS UPDATE IDF")
                    // Everything after the sixth byte becomes the new 5F02 data; the other files
                    // are carried over from mCard.
                    val updatedCard = VirtualCard(
                        mCard!!.vid,
                        null,
                        null,
                        mCard!!.expDate,
                        mCard!!.file3F00,
                        mCard!!.file5F01,
                        BinaryFile(apdu.slice(6..apdu.size - 1).toByteArray()),
                        mCard!!.file5F03,
                        mCard!!.token,
                        mCard!!.type
                    )
                    // Persisting first and then swapping mCard keeps the in-memory card equal to
                    // what the worker stored.
                    cardWorker.updateCard(updatedCard)
                    mCard = updatedCard
                    VirtualCipurseStatusWord.SUCCESS
                }

                apdu.slice(3..5).toByteArray().contentEquals(VirtualCipurseAPDUConst.UPDATE_IMAGE_POSTFIX) -> {
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS UPDATE IMAGE")
                    // Same 1-based record number as in readFile. For example, a third byte of 2
                    // replaces only the record at index 1 and keeps the others.
                    val requiredIndex = apdu[2] - 1
                    return if (requiredIndex >= 0 && mCard!!.file5F01!!.records.size > requiredIndex) {
                        val updatedCard = VirtualCard(
                            mCard!!.vid,
                            null,
                            null,
                            mCard!!.expDate,
                            mCard!!.file3F00,
                            LinearRecordFile(
                                mCard!!.file5F01!!.records.mapIndexed { index, item ->
                                    if (index == requiredIndex)
                                        apdu.slice(6..apdu.size - 1).toByteArray() else item
                                }),
                            mCard!!.file5F02,
                            mCard!!.file5F03,
                            mCard!!.token,
                            mCard!!.type
                        )
                        cardWorker.updateCard(updatedCard)
                        mCard = updatedCard
                        VirtualCipurseStatusWord.SUCCESS
                    } else {
                        AppContextHolder.setCardStatus(CARD_ERROR)
                        // Unlike readFile, a bad record number here also sets CARD_ERROR.
                        VirtualCipurseStatusWord.RECORD_NOT_FOUND
                    }

                }

                else -> {
                    ApduLogger.log(CipurseUtils.logger, "HCE_EMULATOR", "IS UPDATE UNKNOWN")
                    AppContextHolder.setCardStatus(CARD_ERROR)
                    VirtualCipurseStatusWord.ERROR
                }
            }
        } catch (e: Exception) {
            AppContextHolder.setCardStatus(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    private fun generateIdInfo(): ByteArray {
        // Sixteen bytes: 0xFF at positions 0 to 7 and 9, and the first seven VUID bytes at
        // positions 8 and 10 to 15. A null VUID, or one shorter than seven bytes, makes this
        // throw, which readFile turns into ERROR.
        return byteArrayOf(
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            mVUID!![0],
            0xFF.toByte(),
            mVUID!![1],
            mVUID!![2],
            mVUID!![3],
            mVUID!![4],
            mVUID!![5],
            mVUID!![6]
        )
    }

    // The VUID is the value of tag 4A nested in tag 88 of the MF data
    private fun getVUIDFromMF(mf: BinaryFile): ByteArray {
        // Called only from select, whose catch turns any exception here into ERROR.
        return CipurseUtils.getTlvValue(HexDecoder.decode("4A"), CipurseUtils.getTlvValue(HexDecoder.decode("88"), mf.data))
    }


    private fun initCard() {
        // The current card is kept while the worker reports its selected value still valid;
        // otherwise the selected card is fetched again.
        if (mCard == null || !cardWorker.checkSelectedCardValueValid()) {
            mCard = cardWorker.getSelectedCard()
        } else {
            ApduLogger.log(CipurseUtils.logger, "CARDINIT", "USE  CURRENT mCARD")
        }
    }

    private fun challenge(apdu: ByteArray): ByteArray {
        try {
            if (pacsMode) {
                throw Exception()
            }
            // Bytes 5 to 26 of the APDU, 22 bytes, are the terminal challenge. A shorter APDU
            // throws and returns ERROR.
            this.mTR = apdu.slice(5..26).toByteArray()
            ApduLogger.log(CipurseUtils.logger, "HCE_CHALLENGE", "VID = ${mCard!!.vid}, VUID = ${if (mVUID != null)  HexEncoder.encode(mVUID!!) else null}, TR = ${if (mTR != null)  HexEncoder.encode(mTR!!) else null}")
            // Needs mCard and mVUID from an earlier SELECT MF. The reply is the calculated value,
            // then 22 fresh random bytes, then the success word.
            val cp = cryptoWorker.calcCP(mCard!!.vid, mVUID!!, mTR!!)
            val pr = ByteArray(22)
            // A new random value on each challenge means every auth must follow its own challenge.
            SecureRandom().nextBytes(pr)
            this.mPR = pr
            return successData(cp + pr)
        } catch (e: Exception) {
            AppContextHolder.setCardStatus(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    private fun auth(apdu: ByteArray): ByteArray {
        try {
            if (pacsMode) {
                throw Exception()
            }
            // Bytes 5 to 36, 32 bytes, are the terminal's answer. They are compared with the value
            // computed from the card, the VUID and the random bytes sent in the last challenge.
            val ct = apdu.slice(5..36).toByteArray()
            return if (ct.contentEquals(cryptoWorker.calcCT(mCard!!.vid, mVUID!!, mPR!!))) {
                // Only a matching answer opens reads and updates. A mismatch leaves
                // authStageComplete unchanged.
                authStageComplete = true
                VirtualCipurseStatusWord.SUCCESS
            } else {
                AppContextHolder.setCardStatus(CARD_ERROR)
                VirtualCipurseStatusWord.ERROR
            }
        } catch (e: Exception) {
            AppContextHolder.setCardStatus(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }


    private fun finish(): ByteArray {
        // Ends the transaction: the status becomes SUCCESS, the update marker is cleared, and a
        // sync is requested whatever was read or written.
        AppContextHolder.setCardStatus(CARD_SUCCESS)
        cardUpdate = false
        try {
            App.syncPending = true
        } catch (e: Exception) {
            //ignore
        }
        return VirtualCipurseStatusWord.SUCCESS
    }

    private fun checkCardAvailable(card: VirtualCard?): Boolean {
        try {
            // With no check required, every card passes, even a null one; select then fails on the
            // null card through its catch.
            if (!App.cardCheckRequired) {
                ApduLogger.log(CipurseUtils.logger, "APDU_CHECK", "NOT REQUIRED")
                return true
            } else {
                ApduLogger.log(CipurseUtils.logger, "APDU_CHECK", "REQUIRED")
                // A null card while a check is required falls through to return false.
                if (card != null) {
                    //PAY SHORTCUT
                    try {
                        ApduLogger.log(CipurseUtils.logger, "PAY SHORT", "Start add replace")
                        val cardCustomInfo = cardWorker.getCardVisualInfo(card.vid)
                        // The shortcut refresh is best effort: any exception in it is swallowed
                        // and does not affect availability.
                        VirtualCardShortcutHelper.addWithReplaceToShortcuts(
                            VirtualCardShortcutInfo(
                                card.vid,
                                cardWorker.getCardNumber(card.vid),
                                cardCustomInfo.color,
                                cardCustomInfo.name,
                                cardWorker.getCardColor(card.vid)?.default
                            )
                        )
                        ApduLogger.log(CipurseUtils.logger, "PAY SHORT", "finish add replace")
                    } catch (ignored: Exception) {}
                    if (App.contextHolder.isBlocked(card.vid)) {
                        return false
                    }
                    val lastCardStatusUpdate = cardWorker.getCardLastStatusTime(card.vid)
                    val lastCardStatusUpdateCalendar = Calendar.getInstance()
                    // Worked example: a last status time of 23:00 on one day is cut to 00:00 of
                    // that day. A check at 00:30 two days later then sees 48.5 hours and fails,
                    // although only 25.5 hours have passed.
                    lastCardStatusUpdateCalendar.timeInMillis = lastCardStatusUpdate

                    // Обнуляем время, оставляя только дату
                    lastCardStatusUpdateCalendar.set(Calendar.HOUR_OF_DAY, 0)
                    lastCardStatusUpdateCalendar.set(Calendar.MINUTE, 0)
                    lastCardStatusUpdateCalendar.set(Calendar.SECOND, 0)
                    lastCardStatusUpdateCalendar.set(Calendar.MILLISECOND, 0)

                    // Вычисляем разницу между датами
                    val diff = kotlin.math.abs(System.currentTimeMillis() - lastCardStatusUpdateCalendar.timeInMillis)

                    // Проверяем, что разница меньше 48 часов
                    if (diff >= TimeUnit.HOURS.toMillis(48)) {
                        // Because of abs, a status time in the future is measured the same way and
                        // also fails once its day start is 48 hours or more away.
                        return false
                    }

                    // Only a last status of 200 passes. The checks that follow require full card
                    // data to be present and the expiry date not to be EXPIRED.
                    if (cardWorker.getCardLastStatus(card.vid) != 200) {
                        return false
                    }
                    if (!cardWorker.cardFullDataPresent(card)) {
                        return false
                    }
                    if (cardWorker.cardExpDateValid(card.expDate) == VirtualCardExpDateStatus.EXPIRED) {
                        return false
                    }
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            // Any exception in these checks counts as unavailable, so select answers ERROR.
            return false
        }
    }

}
