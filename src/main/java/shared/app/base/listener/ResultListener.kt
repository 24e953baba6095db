package shared.app.base.listener

/** Answer of a chat request: the sent message's result, or the list of chats read. */
interface ResultListener {
    fun onResult(result: Any?)
}
