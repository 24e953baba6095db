/*
 * Lists the task flows a task can be created from, and starts the form activity for the chosen
 * one. It owns a CreateTaskPresenter built over a new TaskFlowModel. The presenter fills the
 * adapter through addFlows and toggles the progress bar, and row taps return through onItemClick.
 * The form is started for a result. If it returns OK with the go-to-list extra, the new task's id
 * is saved in preferences and the host is asked to show the task list. The host activity must
 * implement MapView.
 */
package app.createtask.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.ViewIds
import app.callback.ViewCallback
import app.paket.mile.R
import app.paket.mile.activity.createtaskform.view.CreateTaskFormView
import app.paket.mile.pojo.PojoTaskFlow
import app.sync.AppGlobals
import app.sync.DebugLog
import app.sync.PrefsStore
import app.paket.mile.base.BaseFragment
import app.task.flow.TaskFlowModel
import app.createtask.presenter.CreateTaskPresenter
import app.createtask.presenter.CreateTaskPresenterContract
import app.createtask.view.adapter.CreateTaskAdapter
import app.map.callback.MapView

class CreateTaskFragment : BaseFragment(), ViewCallback {

    companion object {
        fun newInstance() : CreateTaskFragment {
            return CreateTaskFragment()
        }
    }

    /**
     * Set in onAttach; the cast there throws ClassCastException when the activity does not
     * implement MapView.
     */
    private var host: MapView? = null
    /**
     * Matched in onActivityResult so that only the form's result is handled.
     */
    private val createTaskRequestCode = 123
    /**
     * Built when the fragment is constructed; the presenter's init attaches the model at that
     * moment.
     */
    private val presenter : CreateTaskPresenterContract = CreateTaskPresenter(this, TaskFlowModel())
    /**
     * Starts empty, grows through addFlows and is emptied each time the view is created.
     */
    private val adapter = CreateTaskAdapter(mutableListOf(), this)

    override fun onItemClick(view: View, position: Int) {
        // The position indexes the adapter's own list, which holds the same flows the presenter
        // added.
        presenter.createTask(view.context, adapter.items[position])
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode== Activity.RESULT_OK && requestCode==createTaskRequestCode){
            if(data?.hasExtra("EXTRA_GOTO_TASK_LIST")== true){
                // A missing task id is stored as an empty string.
                PrefsStore.putString("SHARED_LAST_CREATED_TASK_ID",
                    data.getStringExtra("EXTRA_TASK_ID") ?: ""
                )

                DebugLog.log("createtaskview", "onactivityresult", PrefsStore.getString("SHARED_LAST_CREATED_TASK_ID", "-1"))

                // Nothing happens while the fragment is detached.
                host?.let { it.goToTasksView() }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as MapView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_task, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_task_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerTaskFlow).layoutManager = LinearLayoutManager(parentActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter outlives the view, so clearing it here stops flows being appended a second
        // time when the view is rebuilt.
        adapter.items.clear()
        requireView().findViewById<RecyclerView>(ViewIds.recyclerTaskFlow).adapter = adapter
        presenter.loadCreateTaskFlows(view.context)
        // Session data and the download queue are emptied every time this list is shown.
        AppGlobals.getSessionData().clear()
        AppGlobals.getDownloadQueue().clear()
    }

    fun hideProgress(){
        // requireView throws IllegalStateException when there is no view; the catch turns such a
        // call into a no-op.
        try {
            requireView().findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.recyclerTaskFlow)?.visibility = View.VISIBLE
        } catch (e: Exception){}
    }

    fun openTaskForm(taskFlow: PojoTaskFlow) {

        val intent = Intent(parentActivity, CreateTaskFormView::class.java)
        // The form receives the flow id and its name.
        intent.putExtra("EXTRA_TASK_FLOW", taskFlow._id)
        intent.putExtra("EXTRA_TASK_FLOW_NAME", taskFlow.flow)
        startActivityForResult(intent, createTaskRequestCode)
    }

    fun showProgress() {
        // Unlike hideProgress, this is unguarded and throws when there is no view.
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(ViewIds.recyclerTaskFlow).visibility = View.GONE
    }

    fun addFlows(listFlow: List<PojoTaskFlow>) {
        // Appends to any items already present; notifyDataSetChanged then redraws every row.
        for(flow in listFlow) adapter.items.add(flow)
        adapter.notifyDataSetChanged()
    }


}
