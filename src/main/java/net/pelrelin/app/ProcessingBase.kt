/*
 * Holds the extra keys and the call-type value that the call-processing services read from their
 * start intent.
 */
package net.pelrelin.app

import android.app.Service

/**
 * Base of the call-processing services: the extras they are started with.
 */
abstract class ProcessingBase : Service() {

    object IntentKey {
        val PHONE_NUMBER = "net.pelrelin.app.PHONE_NUMBER"
        val TYPE_CALL = "net.pelrelin.app.TYPE_CALL"
    }

    object TypeCall {
        val OUT = "OUT"
    }
}
