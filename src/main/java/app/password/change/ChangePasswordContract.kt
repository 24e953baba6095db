/*
 * Declares the calls a change-password model makes back on its presenter.
 */
package app.password.change

interface ChangePasswordContract {
    fun showError(message: String?)

    fun showLoading()

    fun hideLoading()

    fun submit()

    fun close()
}
