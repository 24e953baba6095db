/*
 * Declares a callback receiving an ImageLabelsProcessStatus value or a no-argument finish call.
 */
package app.callback

import app.paket.mile.tools.ImageLabelsProcessStatus

interface StatusCallback {
    fun onFinish()
    fun onStatus(status: ImageLabelsProcessStatus)
}
