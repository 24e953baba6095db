package core.driver.app.listener

/** Progress of uploading a task's cached pictures (SaveTools.uploadTaskPictures). */
interface CacheListener {
    fun onStart()

    /** Number of cached pictures that are about to be uploaded. */
    fun onTotal(total: Int)

    fun onFinish(isSuccess: Boolean = true)

    /** One picture of the task map failed; key is the upload's created timestamp. */
    fun onError(message: String, map: Map<String, Any?>, key: String)
}
