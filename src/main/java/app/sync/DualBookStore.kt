package app.sync

import io.paperdb.Book

/**
 * One Paper book kept in two places: on external storage (under ".mile") and internally.
 * Writes go to both books; reads prefer the external book and fall back to the internal one.
 */
class DualBookStore {
    private var externalBook: Book? = null
    private var internalBook: Book? = null

    fun setExternalBook(book: Book) {
        externalBook = book
    }

    fun initInternalBook(book: Book) {
        internalBook = book
    }

    private fun books(): List<Book> = listOfNotNull(externalBook, internalBook)

    fun read2(key: String, default: Any? = null, logging: Boolean = true): Any? {
        for (book in books()) {
            try {
                if (book.contains(key)) {
                    val value: Any? = book.read<Any?>(key, default)
                    if (logging) DebugLog.logDebug(this::class.java.simpleName, "read2", "$key: $value")
                    return value
                }
            } catch (e: Exception) {
                DebugLog.logError(this::class.java.simpleName, "read2 $key: ${e.message}")
            }
        }
        return default
    }

    fun write2(key: String, value: Any) {
        for (book in books()) book.write(key, value)
    }

    fun contains2(key: String): Boolean = books().any { it.contains(key) }

    fun getAllKeys2(): List<String> = books().flatMap { it.allKeys }.distinct()

    fun remove(key: String) {
        for (book in books()) book.delete(key)
    }

    fun destroy2() {
        for (book in books()) book.destroy()
    }
}
