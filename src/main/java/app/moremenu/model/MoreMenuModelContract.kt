/*
 * Lists what the presenter asks of the model: attach the presenter, log out with location, and
 * fetch a row's API value.
 */
package app.moremenu.model

import android.content.Context
import app.moremenu.presenter.MoreMenuPresenterContract

interface MoreMenuModelContract {

    fun attachPresenter(moreMenuPresenter: MoreMenuPresenterContract)
    fun requestLocation(context: Context?)
    fun callApi(mutableMapItemValue: MutableMap<*, *>, id: String, method: String)
}
