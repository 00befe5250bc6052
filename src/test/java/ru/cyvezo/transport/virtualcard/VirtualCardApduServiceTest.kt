/*
 * Drives VirtualCardApduService with raw APDUs under Robolectric and checks each answer, which is
 * data followed by a status word. store() writes a card and its per-card status keys into the
 * worker's shared preferences, and service() builds a fresh service that reads them. selected()
 * and authenticated() chain the service-AID select, the MF select and the challenge/response, so a
 * test starts from a known session. reset() puts App's global flags back before each test, because
 * the service reads them and the tests change them.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst as Apdu
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorkerImpl.Companion as Keys
import util.CipurseUtils
import util.HexDecoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VirtualCardApduServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val vid = 7L
    private val vuid = HexDecoder.decode("04112233445566")
    /**
     * Expected SELECT_MF answer: a fixed prefix followed by the seven vuid bytes.
     */
    private val mf = HexDecoder.decode("6F0B88094A07") + vuid
    private val idf = ByteArray(32) { 1 }
    private val vrf = ByteArray(16) { 2 }
    private val images = listOf(ByteArray(64) { 3 }, ByteArray(64) { 4 })
    private val success = VirtualCipurseStatusWord.SUCCESS
    private val error = VirtualCipurseStatusWord.ERROR
    private val notFound = VirtualCipurseStatusWord.RECORD_NOT_FOUND
    private val selectService = select(CipurseUtils.serviceAidHex())
    /**
     * A getter, so every use reads the clock again and the defaults below follow the current time.
     */
    private val now get() = System.currentTimeMillis()

    /**
     * ISO 7816 SELECT by AID: 00 A4 04 00, then Lc for the AID's byte count (hex length / 2, so 14
     * hex digits give 7), then the AID.
     */
    private fun select(aidHex: String) = HexDecoder.decode("00A40400" + CipurseUtils.length(aidHex.length / 2) + aidHex)

    /**
     * files = false leaves the VRF file null, which the card check refuses; expDate defaults to 30
     * days ahead.
     */
    private fun card(files: Boolean = true, expDate: Long = now + TimeUnit.DAYS.toMillis(30)) = VirtualCard(
        vid, "hash", 1L, expDate, BinaryFile(mf), LinearRecordFile(images),
        BinaryFile(idf), if (files) BinaryFile(vrf) else null, "card-key", 1
    )

    /**
     * Preference keys are a key name with vid appended; commit() writes synchronously, so the next
     * service sees them, and putString with null removes the name.
     */
    private fun store(card: VirtualCard = card(), status: Int = 200, statusTime: Long = now, name: String? = "My card") {
        VirtualCipurseCardWorkerImpl(context).updateCard(card)
        context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE).edit()
            .putLong(Keys.KEY_SELECTED, vid).putInt(Keys.KEY_STATUS + vid, status).putLong(Keys.KEY_STATUS_TIME + vid, statusTime)
            .putString(Keys.KEY_NUMBER + vid, "1234 5678").putString(Keys.KEY_VISUAL_NAME + vid, name).commit()
    }

    /**
     * Each call creates a new service, so no session carries over from an earlier one.
     */
    private fun service() = Robolectric.buildService(VirtualCardApduService::class.java).create().get()

    private fun VirtualCardApduService.send(apdu: ByteArray) = processCommandApdu(apdu, null)

    /**
     * A separate worker over the same preferences computes the expected cryptograms.
     */
    private fun crypto() = VirtualCipurseCryptoWorkerImpl(VirtualCipurseCardWorkerImpl(context))

    private fun selected() = service().apply {
        send(selectService)
        send(Apdu.SELECT_MF)
    }

    /**
     * Bytes 32 until 54 of the challenge answer are the card's random; computing CT over it
     * completes authentication, and the assert makes a setup failure show up here.
     */
    private fun authenticated() = selected().apply {
        val answer = send(Apdu.CHALLENGE_PREFIX + ByteArray(22) { it.toByte() })
        assertArrayEquals(success, send(Apdu.AUTH_PREFIX + crypto().calcCT(vid, vuid, answer.copyOfRange(32, 54))))
    }

    @Before
    fun reset() {
        // These are process-wide statics, so a lock, blocked card or pending sync from an earlier
        // test would leak without this.
        App.cardCheckRequired = true
        App.syncPending = false
        App.retryCount = 3
        App.contextHolder.locked = false
        App.contextHolder.blockedCards.clear()
    }

    @Test
    fun selectStartsASessionAndAnswersTheMfOnlyWhenAllowed() {
        store()
        val service = authenticated()
        assertArrayEquals(idf + success, service.send(Apdu.READ_IDF))
        // Selecting the service again starts a new session: the IDF read fails because
        // authentication is gone, while SELECT_MF still answers.
        assertArrayEquals(success, service.send(selectService))
        assertArrayEquals(error, service.send(Apdu.READ_IDF))
        assertArrayEquals(mf + success, service.send(Apdu.SELECT_MF))

        App.contextHolder.locked = true
        assertArrayEquals(error, service().send(Apdu.SELECT_MF))
        App.contextHolder.locked = false
        // An emulator fingerprint makes SELECT_MF fail even when unlocked; it stays set for the
        // rest of this test.
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator")
        assertArrayEquals(error, service().send(Apdu.SELECT_MF))
    }

    @Test
    fun theCardCheckRefusesACardThatFailsARuleAndAddsTheShortcutOfOneThatPasses() {
        // Each setup breaks one rule: blocked id, status time three days old, status 500, missing
        // VRF file, expired card.
        val refused = listOf(
            { store(); App.contextHolder.blockedCards.add(vid) },
            { store(statusTime = now - TimeUnit.DAYS.toMillis(3)) },
            { store(status = 500) },
            { store(card(files = false)) },
            { store(card(expDate = now - 1000)) },
        )
        for (setUp in refused) {
            // reset() before each setup also empties blockedCards, so only one rule fails at a
            // time.
            reset()
            setUp()
            assertArrayEquals(error, service().send(Apdu.SELECT_MF))
        }
        reset()
        // Without a visual name the shortcut label falls back to the card number; storing the name
        // again replaces it, leaving one shortcut.
        store(name = null)
        assertArrayEquals(mf + success, service().send(Apdu.SELECT_MF))
        assertEquals(listOf("1234 5678"), ShortcutManagerCompat.getDynamicShortcuts(context).map { it.shortLabel.toString() })
        store()
        assertArrayEquals(mf + success, service().send(Apdu.SELECT_MF))
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context)
        assertEquals(listOf("My card"), shortcuts.map { it.shortLabel.toString() })
    }

    @Test
    fun challengeAndMutualAuthentication() {
        store()
        val service = selected()
        val tr = ByteArray(22) { (it * 3).toByte() }
        val answer = service.send(Apdu.CHALLENGE_PREFIX + tr)
        // Answer layout: 32-byte CP, 22-byte card random, 2-byte status word.
        assertEquals(32 + 22 + 2, answer.size)
        assertArrayEquals(crypto().calcCP(vid, vuid, tr), answer.copyOfRange(0, 32))
        assertArrayEquals(success, answer.copyOfRange(54, 56))
        val pr = answer.copyOfRange(32, 54)
        // A CT computed over the terminal's own random instead of the card's is refused.
        assertArrayEquals(error, service.send(Apdu.AUTH_PREFIX + crypto().calcCT(vid, vuid, tr)))
        assertArrayEquals(success, service.send(Apdu.AUTH_PREFIX + crypto().calcCT(vid, vuid, pr)))
        // Truncated or unknown commands answer with the error word instead of throwing.
        assertArrayEquals(error, service.send(HexDecoder.decode("0084")))
        assertArrayEquals(error, service.send(HexDecoder.decode("00")))
    }

    @Test
    fun readsNeedAuthentication() {
        store()
        assertArrayEquals(error, selected().send(Apdu.READ_IDF))

        val service = authenticated()
        assertArrayEquals(idf + success, service.send(Apdu.READ_IDF))
        // An IDF read leaves syncPending unset; a VRF read sets it.
        assertFalse(App.syncPending)
        assertArrayEquals(vrf + success, service.send(Apdu.READ_VRF))
        assertTrue(App.syncPending)
        // READ RECORD with P1 as the 1-based record number: record 2 is images[1], and record 3
        // lies past the two images.
        assertArrayEquals(images[1] + success, service.send(HexDecoder.decode("00B2020C00")))
        assertArrayEquals(notFound, service.send(HexDecoder.decode("00B2030C00")))
    }

    @Test
    fun updatesAreKeptAndReadBack() {
        store()
        val service = authenticated()
        val newIdf = ByteArray(32) { 9 }
        val newImage = ByteArray(64) { 8 }
        assertArrayEquals(success, service.send(Apdu.UPDATE_IDF_PREFIX + newIdf))
        // UPDATE RECORD with P1 = 1 replaces images[0]; record 3 does not exist.
        assertArrayEquals(success, service.send(HexDecoder.decode("00DC01") + Apdu.UPDATE_IMAGE_POSTFIX + newImage))
        assertArrayEquals(notFound, service.send(HexDecoder.decode("00DC03") + Apdu.UPDATE_IMAGE_POSTFIX + newImage))
        assertArrayEquals(newIdf + success, service.send(Apdu.READ_IDF))
        assertArrayEquals(newImage + success, service.send(HexDecoder.decode("00B2010C00")))
        // In this test a VRF read after updates leaves syncPending false, unlike the read-only
        // case above.
        service.send(Apdu.READ_VRF)
        assertFalse(App.syncPending)

        // A fresh worker reads the card back from storage, showing that the updates were
        // persisted, and lists the card's id as updated.
        val kept = VirtualCipurseCardWorkerImpl(context)
        assertArrayEquals(newIdf, kept.getCard(vid)!!.file5F02!!.data)
        assertArrayEquals(newImage, kept.getCard(vid)!!.file5F01!!.records[0])
        assertEquals(setOf(vid.toString()), kept.updatedCards())
    }

    @Test
    fun finishAsksForASync() {
        store()
        assertArrayEquals(success, authenticated().send(Apdu.FINISH_PREFIX))
        assertTrue(App.syncPending)
    }

    @Test
    fun pacsReadsTheIdInfoBuiltFromTheVuid() {
        store()
        val service = selected()
        // The PACS AID can be selected inside a session that is already open.
        assertArrayEquals(success, service.send(select(CipurseUtils.pacsAidHex())))
        assertArrayEquals(success, service.send(Apdu.SELECT_FILE_PREFIX + Apdu.FID_ID_INFO))
        // Eight FF bytes, then the vuid's first byte 04, an FF, and the remaining six vuid bytes
        // 112233445566.
        val idInfo = HexDecoder.decode("FFFFFFFFFFFFFFFF04FF112233445566")
        // READ BINARY from offset 0000 for 0x10 = 16 bytes.
        assertArrayEquals(idInfo + success, service.send(HexDecoder.decode("00B0000010")))
    }
}
