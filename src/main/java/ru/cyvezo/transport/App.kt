/*
 * Sets up process-wide state on start: the instance that settings and shortcuts reach, and the
 * backend that every view model calls. Both are lateinit, so using them before onCreate throws.
 * The remaining companion fields are plain shared flags with no guard.
 */
package ru.cyvezo.transport

import android.app.Application
import ru.cyvezo.transport.api.BackendStub
import ru.cyvezo.transport.api.TransportApi
import state.AppContextHolder

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        api = BackendStub()
    }

    companion object {
        lateinit var instance: App
        lateinit var api: TransportApi

        /** The virtual card's MF select checks the card again while this is 3 or has run out. */
        var retryCount = 3
        var cardCheckRequired = true
        /** Set when a reader has read or finished with the virtual card, so that it is synced. */
        var syncPending = false
        val contextHolder = AppContextHolder
    }
}
