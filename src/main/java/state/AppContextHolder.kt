/*
 * Plain fields in a process-wide object. cardStatus can be written only through setCardStatus, and
 * resetSession returns it to 0, its starting value.
 */
package state

/** What the app holds of the virtual card in use: its NFC status, the app lock and blocked cards. */
object AppContextHolder {
    var cardStatus = 0
        private set
    var locked = false
    val blockedCards = mutableSetOf<Long>()

    fun setCardStatus(status: Int) {
        cardStatus = status
    }

    fun isLocked() = locked

    fun isBlocked(vid: Long) = vid in blockedCards

    fun resetSession() {
        cardStatus = 0
    }
}
