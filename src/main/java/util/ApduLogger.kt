/*
 * Debug log whose tag is built as logger/tag; for example, logger CIPURSE and tag X give the tag
 * CIPURSE/X.
 */
package util

import android.util.Log

object ApduLogger {
    fun log(logger: String, tag: String, message: String) {
        Log.d("$logger/$tag", message)
    }
}
