/*
 * Passes a task's success result, cast to a list, to SyncHelper.handleResults along with the
 * results list, shared flag, items, owner and path fixed at construction. A non-list result
 * throws.
 */
package app.sync

import app.callback.StatusCallback
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.jvm.internal.Ref

class ResultCallback constructor(private val resultsList: ArrayList<Any?>, private val flag: Ref.BooleanRef,
                                 private val items: MutableList<Any?>, private val owner: StatusCallback,
                                 private val path: String) : OnSuccessListener<Any?> {
    override fun onSuccess(it: Any?) {
        SyncHelper.Companion.handleResults(resultsList, flag, items, owner, path, it as List<*>)
    }
}
