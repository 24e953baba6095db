/*
 * Fills a list from the organization's stored dynamic_module rows and hands it, with this fragment
 * and the presenter, to MoreMenuAdapter. The presenter and adapter report back through the public
 * methods: showing or hiding the list while loading, a module's value for a row, and onLogout once
 * the server took the logout. The authenticator button asks the server for its MFA status here and
 * opens the screen that fits it.
 */
package app.paket.mile.activity.more.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.ViewCallback
import app.moremenu.adapter.MoreMenuAdapter
import app.moremenu.model.MoreMenuModel
import app.moremenu.presenter.MoreMenuPresenter
import app.paket.mile.R
import app.paket.mile.activity.changepassword.view.ChangePasswordView
import app.paket.mile.activity.disablecloudauthenticator.view.DisableCloudAuthenticatorActivity
import app.paket.mile.activity.enableauthenticator.view.EnableAuthenticatorActivity
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.pojo.PojoDynamicModul
import app.paket.mile.pojo.PojoMfaStatus
import app.paket.mile.tools.ControllerDb
import app.sync.AppTools
import app.sync.PrefsStore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The More tab: the organization's module rows (MoreMenuAdapter), and the account entries:
 * change password, authenticator on or off, contact support and log out.
 */
class MoreMenuView : Fragment(), ViewCallback {
    /**
     * The presenter is built with this fragment as its view, so its callbacks land on the methods
     * below.
     */
    private val presenter = MoreMenuPresenter(this, MoreMenuModel())
    /**
     * Passed to each new adapter. updateListItemValue edits it in place and then tells the adapter
     * which row changed.
     */
    private val rows = ArrayList<MutableMap<String, Any?>>()
    private lateinit var adapter: MoreMenuAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_more_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment and its rows can outlive its view, so clearing first keeps a re-created
        // view from listing each module twice.
        rows.clear()
        // The organization's modules: rows with moduleName and a flow or a value (see MoreMenuAdapter).
        @Suppress("UNCHECKED_CAST")
        (ControllerDb.readItemOrganization("dynamic_module") as? List<Map<String, Any?>>)?.forEach { rows.add(it.toMutableMap()) }
        // A new adapter is made for each view, over the rows just loaded.
        adapter = MoreMenuAdapter(rows, this, presenter)
        view.findViewById<RecyclerView>(R.id.rvMoreMenu).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@MoreMenuView.adapter
        }
        view.findViewById<Button>(R.id.btnMoreChangePassword).setOnClickListener {
            startActivity(Intent(it.context, ChangePasswordView::class.java))
        }
        view.findViewById<Button>(R.id.btnMoreAuthenticator).setOnClickListener { openAuthenticator() }
        view.findViewById<Button>(R.id.btnMoreSupport).setOnClickListener { presenter.showSupportDialog() }
        // Logout is handed to the presenter's requestLocation instead of being done here; onLogout
        // does the clearing.
        view.findViewById<Button>(R.id.btnMoreLogout).setOnClickListener { presenter.requestLocation() }
    }

    override fun onItemClick(view: View, position: Int) {}

    /** Asks the server's MFA status: on, the Disable screen opens with when it was switched on; off, the Enable screen. */
    private fun openAuthenticator() {
        ApiRequester.getFromEndpoint(ApiEndpoints.mfaStatusEndpoint(), PojoMfaStatus::class.java.simpleName, callback = object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) {
                // The answer can arrive after the fragment has left its activity; with no context,
                // nothing opens.
                val context = context ?: return
                val status = ObjectMapper().readValue(response, PojoMfaStatus::class.java).data
                // Only an explicit true opens the Disable screen. False, a missing flag or missing
                // data all open the Enable screen.
                val intent = if (status?.mfa_enabled == true) {
                    Intent(context, DisableCloudAuthenticatorActivity::class.java).putExtra("enabled_at", status.enabled_at)
                } else Intent(context, EnableAuthenticatorActivity::class.java)
                startActivity(intent)
            }
            override fun onError(message: String?, clazzSimpleName: String) {
                // The toast is prefixed with "MFA - " and falls back to a fixed text when the
                // server sent no message.
                context?.let { AppTools.showToast(it, "MFA - " + (message ?: "Gagal memuat status MFA")) }
            }
        })
    }

    fun hideRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.rvMoreMenu)?.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.progressMoreMenu)?.visibility = View.VISIBLE
    }

    fun showRecyclerView() {
        view?.findViewById<ProgressBar>(R.id.progressMoreMenu)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rvMoreMenu)?.visibility = View.VISIBLE
    }

    /** The server took the logout: the session is cleared and the organization login opens. */
    fun onLogout() {
        val context = context ?: return
        // Both the stored preferences and the in-memory session are cleared before the login
        // screen starts.
        PrefsStore.clearSession()
        AppTools.clearSession()
        startActivity(Intent(context, LoginOrganizationActivity::class.java).apply {
            // Clearing the task removes every screen under the login, so back cannot return to the
            // logged-in app.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        activity?.finish()
    }

    fun onDynamicModuleValueReceived(pojoDynamicModul: PojoDynamicModul) {
        // An empty value shows the module's messages instead.
        updateListItemValue(pojoDynamicModul.value.ifEmpty { pojoDynamicModul.messages }, pojoDynamicModul.id)
    }

    /** Shows the value on the row with this id, as plain text so the row sends no new request. */
    fun updateListItemValue(value: String?, id: String) {
        // Ids are compared as text, so a row id stored as the number 12 matches "12".
        val index = rows.indexOfFirst { it["id"].toString() == id }
        // An id with no matching row is ignored.
        if (index < 0) return
        // A null value clears the row's text.
        rows[index]["value"] = value ?: ""
        adapter.notifyItemChanged(index)
    }
}
