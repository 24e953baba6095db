/*
 * Builds a task-creation form from a list of field descriptions, gathers the entered and default
 * values into a nested JSON request, and passes the outcome back to the calling screen. onCreate
 * reads the flow name and flow data from the intent, hands the flow to the presenter and wires the
 * submit button to presenter.submitForm. formItems is the state shared by populateForm,
 * isFormValid and buildRequestJson, so all three see the same fields in the same order. When no
 * field is visible, the form submits itself at once, and showMessage2 shows messages as a dialog
 * that closes the screen.
 */
package app.paket.mile.activity.createtaskform.view

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.paket.mile.ViewIds
import app.paket.mile.base.BaseProgressActivity
import app.createtask.model.TaskFormInteractor
import app.taskform.presenter.TaskFormPresenter
import app.taskform.presenter.TaskFormPresenterImpl
import app.ui.component.BaseComponent
import app.paket.mile.R
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoFormData
import app.sync.AppTools
import app.sync.DialogHelper
import app.sync.PrefsStore
import com.google.gson.Gson
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class CreateTaskFormView : BaseProgressActivity() {

    var taskFlowName: String = ""
    /**
     * Holds every created component, including hidden fields that carry a default value, in the
     * order of the input list; that order decides which value is kept when two fields share a
     * plain name.
     */
    private val formItems = ArrayList<BaseComponent>()
    private val presenter: TaskFormPresenter = TaskFormPresenterImpl(this, TaskFormInteractor())

    override fun getRootView(): View = findViewById(ViewIds.formContainer) // LinearLayout

    private fun onSubmitClicked(view: View) {
        presenter.submitForm()
    }

    private fun onInfoDialogDismissed(di: DialogInterface, i1: Int) {
        finish()
    }

    /**
     * Only required fields are checked. A value fails when it is null, empty, or prints as the
     * literal "null". An empty formItems list returns true.
     */
    fun isFormValid(): Boolean {
        for (d in formItems) {
            if (d.pojoComponent.isRequire) {
                val value = d.getValue2()?.toString()
                if (value.isNullOrEmpty() || value == "null") return false
            }
        }
        return true
    }

    fun populateForm(listInputForm: List<PojoFormData>) {
        // Clearing the list and the container together keeps them in step, so a second call
        // rebuilds the form instead of doubling it.
        formItems.clear()
        findViewById<LinearLayout>(ViewIds.formContainer).removeAllViews()

        for (data in listInputForm) {
            // Fields flagged inputNewTask are shown; other fields are kept hidden only when their
            // default is non-empty and not "null"; all remaining fields are dropped and never
            // submitted.
            if (data.inputNewTask) {
                val d = AppTools.createComponent(this, formData = data, defaultValue = null)
                formItems.add(d)
                findViewById<LinearLayout>(ViewIds.formContainer).addView(d.createView())
            } else if (!data.inputDefault.isNullOrEmpty() && data.inputDefault != "null") {
                // Fields with a default value are submitted without being shown
                val d = AppTools.createComponent(this, formData = data, defaultValue = null)
                formItems.add(d)
            }
        }

        // childCount counts only the shown fields, so a form made only of hidden default fields,
        // or of none, is submitted without any user input.
        if (findViewById<LinearLayout>(ViewIds.formContainer).childCount == 0) {
            presenter.submitForm()
        } else {
            findViewById<ImageButton>(ViewIds.submitTaskButton).visibility = View.VISIBLE
        }
    }

    fun buildRequestJson(): JSONObject {
        val temQuery = LinkedHashMap<String, Any?>()

        for (d in formItems) {
            val name = d.pojoComponent.name
            // Names containing a slash are skipped and never reach the request.
            if (name.contains("/")) continue

            if (name.contains(".")) {
                // Dotted names become nested objects, built from the innermost key outwards
                val list = name.split(".")
                val s = list[0]
                val tempLevel = HashMap<String, Any?>()

                // Example: name "a.b.c" with value v gives list [a, b, c] and s = "a"; i1 = 2 sets
                // {c: v}, then i1 = 1 wraps it as {b: {c: v}}, which is stored under "a". Index 0
                // is left out of the loop because it becomes the top-level key.
                for (i1 in list.size - 1 downTo 1) {
                    if (tempLevel.isEmpty()) {
                        tempLevel[list[i1]] = d.getValue2()
                    } else {
                        // The copy has to be taken before clear(); otherwise the nested entry
                        // would be the same map that is about to be emptied.
                        val tempLevel2 = tempLevel.toMap()
                        tempLevel.clear()
                        tempLevel[list[i1]] = tempLevel2
                    }
                }

                // A second field with the same first segment, such as "a.b" after "a.c", is
                // combined with the entry already stored rather than replacing it.
                if (temQuery.containsKey(s)) {
                    temQuery[s] = AppTools.mergeObjects(temQuery[s], tempLevel)
                } else {
                    temQuery[s] = tempLevel
                }
            } else {
                // A plain name overwrites any earlier value stored under the same key.
                temQuery[name] = d.getValue2()
            }
        }

        val json = Gson().toJson(temQuery)
        val jsonObject = JSONObject(json)
        // These three keys are put after the form values, so they replace any form field with the
        // same name.
        jsonObject.put("flow", taskFlowName)
        jsonObject.put("taskAssignedTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
        jsonObject.put("taskCreatedFrom", "Mile Mobile")

        return jsonObject
    }

    fun applyStatusBarColor(activity: Activity, statusBarColor: String) {
        // Window.statusBarColor needs Lollipop or later; Color.parseColor throws
        // IllegalArgumentException for an unparseable string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }

    fun showMessage2(message: String) {
        // Uses the same visible-field check as populateForm: with no form on screen, the message
        // appears in an alert whose button finishes the activity.
        if (findViewById<LinearLayout>(ViewIds.formContainer).childCount == 0) {
            DialogHelper.showAlertDialog("Info", message, this, DialogInterface.OnClickListener { dialog, which ->
                onInfoDialogDismissed(dialog, which)
            })
        } else {
            showMessage(message)
        }
    }

    /**
     * Returns RESULT_OK with the task id and the task-list flag, then closes the screen.
     */
    fun returnTaskResult(taskId: String) {
        val intent = Intent()
        intent.putExtra("EXTRA_GOTO_TASK_LIST", true)
        intent.putExtra("EXTRA_TASK_ID", taskId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() {
        // The presenter opens the task list first; the default back handling still runs
        // afterwards.
        if (presenter.hasSingleTask()) presenter.openTaskList(this)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task_form_view)

        if (intent.hasExtra("EXTRA_TASK_FLOW_NAME")) {
            val title = StringBuilder(getString(R.string.label_action_bar_title_prefix_create))
            // taskFlowName is assigned only here, so without this extra buildRequestJson sends an
            // empty flow.
            taskFlowName = intent.getStringExtra("EXTRA_TASK_FLOW_NAME") ?: ""
            title.append(" ").append(intent.getStringExtra("EXTRA_TASK_FLOW_NAME")?.replaceFirstChar { it.uppercase() } ?: "Task")
            findViewById<MyTextView>(ViewIds.titleText).text = title.toString()
        } else {
            showMessage(R.string.no_flow_selected)
        }

        intent.getStringExtra("EXTRA_TASK_FLOW")?.let { presenter.loadTaskFlow(it) }

        findViewById<ImageButton>(ViewIds.submitTaskButton).setOnClickListener { onSubmitClicked(it) }

        // === Setup toolbar ===
        val themeColorStr = JSONObject(PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "").ifEmpty { "{}" })
        if (themeColorStr.has("theme_colour")) {
            val themeColorStr2 = themeColorStr.getString("theme_colour")
            val themeColor = Color.parseColor(themeColorStr2)
            themeColorStr2.let { findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(themeColor) }
        }
        if (themeColorStr.has("status_bar_colour")) {
            val themeColorStr2 = themeColorStr.getString("status_bar_colour")
            themeColorStr2.let { applyStatusBarColor(this, themeColorStr2) }
        }
    }
}
