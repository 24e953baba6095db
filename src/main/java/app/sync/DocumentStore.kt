/*
 * Opens Couchbase Lite databases on first use of a name and keeps them open, then reads, lists,
 * saves and deletes documents in them. Every method goes through getDatabase, so any name can be
 * used without setting it up first, and each later call gets the same instance. Values are written
 * and read under the "data" field. getAllDocuments returns whole document maps, while
 * getDocumentValue unwraps "data".
 */
package app.sync

import android.content.Context
import app.paket.mile.PaketDriverV2App
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Expression
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult

/**
 * Couchbase Lite databases by name, one per collection. Each document holds "key" (its id) and
 * "data" (the stored value).
 */
class DocumentStore(private val context: Context) {
    /**
     * Open databases by name; getDatabase reads and fills this map only while holding its lock.
     */
    private val databases = mutableMapOf<String, Database>()

    constructor() : this(PaketDriverV2App.instance.applicationContext)

    /**
     * The lock makes getOrPut atomic, so two threads asking for a new name at once cannot each
     * open their own Database.
     */
    fun getDatabase(name: String): Database = synchronized(databases) {
        databases.getOrPut(name) { Database(name, DatabaseConfiguration(context)) }
    }

    /**
     * The default condition is the constant 1, which holds for every document, so getKeys(name)
     * lists all ids.
     */
    fun getKeys(name: String, where: Expression = Expression.number(1)): List<String> {
        val query = QueryBuilder.select(SelectResult.expression(Meta.id))
            .from(DataSource.database(getDatabase(name)))
            .where(where)

        // Column 0 is Meta.id, the only selected result.
        return query.execute().allResults().map { it.getString(0) }
    }

    fun getDocumentValue(name: String, id: String, default: Any? = null): Any? {
        val doc = getDatabase(name).getDocument(id) ?: return default
        // Returns default both when the document is absent and when it has no non-null "data"
        // entry.
        return doc.toMap()["data"] ?: default
    }

    fun getAllDocuments(name: String): List<Map<String, Any?>> {
        val db = getDatabase(name)
        // An id whose document is no longer found yields no entry, so the list can be shorter than
        // the key list.
        return getKeys(name).mapNotNull { db.getDocument(it)?.toMap() }
    }

    fun saveDocument(name: String, id: String, value: Map<String, Any?>) {
        val db = getDatabase(name)
        // An existing document is edited in place, so its other fields survive; otherwise a new
        // one is created with this id.
        val doc = db.getDocument(id)?.toMutable() ?: MutableDocument(id)
        doc.setString("key", id)
        doc.setValue("data", value)
        db.save(doc)
    }

    fun deleteDocument(name: String, id: String) {
        val db = getDatabase(name)
        // An unknown id does nothing.
        db.getDocument(id)?.let { db.delete(it) }
    }

    fun hasDocument(name: String, id: String): Boolean = getDatabase(name).getDocument(id) != null
}
