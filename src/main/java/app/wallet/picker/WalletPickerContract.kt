/*
 * Declares presenter calls for a wallet picker screen.
 */
package app.wallet.picker

interface WalletPickerContract {
    fun showError(message: String)

    fun start()

    fun activate()
}
