package app.sync

import app.callback.StatusCallback
import g.f.a.b.o.g_2
import kotlin.jvm.internal.Ref

class ResultCallback constructor(private val resultsList: ArrayList<Any?>, private val flag: Ref.BooleanRef,
                                 private val items: MutableList<Any?>, private val owner: StatusCallback,
                                 private val path: String) : g_2 {
    override fun c(it: Any?) {
        // A null or non-List result fails the cast and throws before handleResults runs.
        SyncHelper.Companion.handleResults(resultsList, flag, items, owner, path, it as List<*>)
    }
}
