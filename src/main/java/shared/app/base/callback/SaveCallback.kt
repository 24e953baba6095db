package shared.app.base.callback

/** Outcome of saving a task received from Firestore; isSaved is false when it was not saved. */
interface SaveCallback {
    fun onSaved(isSaved: Boolean, exception: Exception?)
}
