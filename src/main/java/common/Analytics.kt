/*
 * Writes each event as one info log line, "event: value", under the Analytics tag.
 */
package common

import android.util.Log

/** Analytics events go to the log. */
object Analytics {
    const val TAG = "Analytics"
}

fun logEvent(analytics: Analytics, event: String, value: String) {
    Log.i(analytics.TAG, "$event: $value")
}
