/*
 * Runs a queue of task-file downloads plus one-off forced downloads, and reports progress to the
 * rest of the app through local broadcasts. onStartCommand either starts a forced download for a
 * task ID and URL, or starts processQueueAt if the queue is not already running. processQueueAt
 * reads the queue records from ControllerDb, sorts them by numeric key and downloads one item at a
 * time. A success removes the record and restarts from the front; a failure moves on to the next
 * index. The shared currentFile and pendingFiles values keep the queue and forced downloads from
 * fetching the same file at once.
 */
package app.paket.mile.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.sync.AppGlobals
import app.sync.AppTools
import io.paperdb.PaperDbException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService: Service(), CoroutineScope {
	/**
	 * Coroutines launched by the service run on the main thread under job, so cancelling job in
	 * onDestroy stops any queue or forced download still in progress.
	 */
	override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job
	private val job = Job()
	/**
	 * Set by enqueueDownload and compared against the ID in each completion broadcast, so the
	 * receiver reacts only to the download this service started.
	 */
	var downloadId = -1L
	var currentKey = ""
	var currentFile = ""
	var downloadManager: DownloadManager? = null
    /**
     * Private and not reassigned here, so with "2" processQueueAt always takes the downloadFiles
     * branch and onStartCommand skips registering the completion receiver.
     */
    private var downloadMode = "2"
	/**
	 * Holds the task file keys of forced downloads in progress; queue items whose key is listed
	 * here are skipped.
	 */
	val pendingFiles = mutableListOf<String>()
	var running = false

	/**
	 * The queue is re-read from the database on every call, so the index refers to the current
	 * sorted list; an index past the end stops the run and clears running.
	 */
	fun processQueueAt(index: Int = 0) {
        val downloadQueue = ControllerDb.instance.readDownloadQueue()
		.sortedWith(KeyComparator())

		if (downloadQueue.size > 0 && index < downloadQueue.size) {
			running = true
			val downloadItem = downloadQueue[index]
			val downloadItemKey = downloadItem["key"] as String

			@Suppress("UNCHECKED_CAST")
			val objDownload = downloadItem["data"] as MutableMap<String, Any>

            if (downloadMode == "1") {
                enqueueDownload(downloadItemKey, objDownload)
            } else {
                downloadFiles(downloadItemKey, objDownload, index)
            }

		} else {
			currentFile = ""
			running = false
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(
		AppGlobals.getDownloadQueueStatusKey()).apply {
			// The count is the queue size read before any removal by this call, so it still
			// includes the item that is about to be downloaded.
			putExtra("remaining", downloadQueue.size)
		})
	}

    /**
     * Hands the file to the system DownloadManager instead of downloading it here; completion is
     * picked up by completionReceiver, which removes the record.
     */
    fun enqueueDownload(
        key: String,
        objDownload: MutableMap<String, Any>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val objFile = objDownload["file"] as MutableMap<String, Any>
        val fileUrl = objFile["url"].toString()
        val fileName = AppTools.getFileNameFromUrl(fileUrl)
        val taskFileKey = objDownload["taskId"].toString()+"_"+fileName
        val localFile = File(ControllerFile.instance.getDownloadsDirectory(), taskFileKey)
        // An existing file under taskId_fileName counts as already downloaded, so its record is
        // removed and the queue restarts from the front.
        if (!localFile.exists()) {
            val request = DownloadManager.Request(
                Uri.parse(fileUrl)
            ).apply {
                setTitle("Download")
                setDescription("Download $fileName")
                allowScanningByMediaScanner()
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalFilesDir(
                    this@DownloadService, ".mile/${Environment.DIRECTORY_DOWNLOADS}",
                    taskFileKey
                )
            }
            downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            currentKey = key
            downloadId = downloadManager!!.enqueue(request)
        } else {
            deleteRecordOf(key)
        }
    }

	fun downloadFiles(
        key: String,
        objDownload: MutableMap<String, Any>,
        index: Int
    ) {
		// For example, an item at index 2 that fails is left in the database and the queue
		// continues at index 3; one that succeeds is deleted and the queue restarts at index 0,
		// because the deletion shifts every later item down by one.
		launch(Dispatchers.Main) {
			@Suppress("UNCHECKED_CAST")
			val objFile = objDownload["file"] as MutableMap<String, Any>
			val fileUrl = objFile["url"].toString()
			val fileName = AppTools.getFileNameFromUrl(fileUrl)
			val taskFileKey = objDownload["taskId"].toString()+"_"+fileName
			// A forced download of the same file is already running, so this item is passed over
			// and keeps its record.
			if (pendingFiles.indexOf(taskFileKey)!= -1) {
				processQueueAt(index+1)
			} else {
				currentFile = taskFileKey
				val fileDownloadStatus = withContext(Dispatchers.IO) {
					downloadFileForMessage(fileUrl, taskFileKey)
				}
	            currentFile = ""
				Intent(AppGlobals.forceDownloadStatusKey).apply {
					putExtra(AppGlobals.fileNameKey, taskFileKey)
					// A null status means the exception had no message; a non-blank status carries
					// the error text; an empty string means the file is now on disk.
					if (fileDownloadStatus == null) {
						putExtra(AppGlobals.statusKey, AppGlobals.getDownloadFailedStatus())
						LocalBroadcastManager.getInstance(this@DownloadService).sendBroadcast(this)
						processQueueAt(index + 1)
					} else if (fileDownloadStatus.isNotBlank()) {
						putExtra(AppGlobals.statusKey, AppGlobals.getDownloadFailedStatus())
						putExtra(AppGlobals.messageKey, fileDownloadStatus)
						LocalBroadcastManager.getInstance(this@DownloadService).sendBroadcast(this)
						processQueueAt(index + 1)
					} else {
						putExtra(AppGlobals.statusKey, AppGlobals.downloadedStatus)
						LocalBroadcastManager.getInstance(this@DownloadService).sendBroadcast(this)
						deleteRecordOf(key)
					}
				}
			}
		}
	}

	private fun deleteRecordOf(key: String) {
        ControllerDb.instance.removeDownloadQueue(key)
        // Restarting at index 0 rather than at the next index is needed because the removed record
        // no longer occupies its old position.
        processQueueAt()
	}

	private class KeyComparator: Comparator<Map<String, Any>> {
		override fun compare(first: Map<String, Any>, second: Map<String, Any>): Int {
	        // Keys are compared as Long values, so "9" sorts before "10", which a plain string
	        // comparison would not do; a key that is not a number makes the sort throw
	        // NumberFormatException.
	        return (first["key"].toString().toLong()).compareTo(second["key"].toString().toLong())
		}
	}

	override fun onDestroy() {
        currentFile = ""
		running = false
		job.cancel()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Intents with the force-download extra never touch the running flag, so a forced download
		// can run while the queue is active.
		if (intent != null && intent.hasExtra(AppGlobals.forceDownloadKey)) {
			val taskId = if (intent.hasExtra("taskId")) intent.getStringExtra("taskId") else null
			val url = if (intent.hasExtra(AppGlobals.urlKey)) intent.getStringExtra(AppGlobals.urlKey) else null
			if (taskId != null && url != null) {
				val fileName = AppTools.getFileNameFromUrl(url)
				val taskFileKey = AppTools.buildTaskFileKey(taskId, fileName)
				launch(Dispatchers.Main) {
					forceDownload(url, taskFileKey)
				}
			}
		} else {
			if (!running) {
                running = true
				if (downloadMode == "1") {
                    unregisterCompletionReceiver()
                    registerCompletionReceiver()
                }
				// A PaperDbException on the first read leads to reinitializing the database with
				// this service as the context and one retry; a second failure is not caught.
				try {
					processQueueAt()
				} catch (e: PaperDbException) {
					ControllerDb.instance.initialize(this)
                    processQueueAt()
				}
			}
		}
		// START_NOT_STICKY means the system does not restart the service after killing it, so the
		// queue resumes only on the next start command.
		return START_NOT_STICKY
	}

    fun registerCompletionReceiver() {
        registerReceiver(completionReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    private val completionReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null && downloadManager != null) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                    val intentDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                    if (intentDownloadId == downloadId) {
                        val query = DownloadManager.Query()
                        query.setFilterById(downloadId)

                        val cursor: Cursor =
                        downloadManager!!.query(query)
                        // Only a successful status removes the record and advances the queue; any
                        // other status leaves currentKey's record in place and starts no further
                        // download.
                        if (cursor.moveToFirst()) {
                            val statusIndex: Int = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(statusIndex)) {
                                deleteRecordOf(currentKey)
                            }
                        }

                    }

                }
            }
        }
    }

    fun unregisterCompletionReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(completionReceiver)
        } catch (ex: IllegalArgumentException) {
            // receiver was not registered
        }
    }

    /**
     * Returns the result of the final sendBroadcast. A file already being fetched by the queue or
     * by another forced call only produces a downloading status; otherwise the key stays in
     * pendingFiles for the whole download.
     */
    suspend fun forceDownload(fileUrl: String, fileName: String): Boolean = withContext(Dispatchers.Main) {
        val messageType = Intent(AppGlobals.forceDownloadStatusKey).apply {
            putExtra(AppGlobals.fileNameKey, fileName)
        }
        if (fileName == currentFile || pendingFiles.indexOf(fileName) != -1) {
            messageType.apply {
                putExtra(AppGlobals.statusKey, AppGlobals.downloadingStatus)
            }
            return@withContext LocalBroadcastManager.getInstance(this@DownloadService).sendBroadcast(messageType)
        }
        pendingFiles.add(fileName)
        val fileDownloadStatus = withContext(Dispatchers.IO) {
            downloadFileForMessage(fileUrl, fileName)
        }
        messageType.apply {
            if (fileDownloadStatus == null) {
                putExtra(AppGlobals.statusKey, AppGlobals.getDownloadFailedStatus())
            } else if (fileDownloadStatus.isBlank()) {
                // Every queue record whose file key matches the downloaded file is removed, so the
                // queue will not fetch it again.
                withContext(Dispatchers.IO) {
                    val downloadQueue = ControllerDb.instance.readDownloadQueue()
                    for (downloadItem in downloadQueue) {
                        val downloadItemKey = downloadItem["key"] as String

                        @Suppress("UNCHECKED_CAST")
                        val objDownload = downloadItem["data"] as MutableMap<String, Any>
                        val objFileName = AppTools.getDownloadFileKey(objDownload)
                        if (fileName == objFileName) {
                            ControllerDb.instance.removeDownloadQueue(downloadItemKey)
                        }
                    }
                }
                putExtra(AppGlobals.statusKey, AppGlobals.downloadedStatus)
            } else {
                putExtra(AppGlobals.statusKey, AppGlobals.getDownloadFailedStatus())
                putExtra(AppGlobals.messageKey, fileDownloadStatus)
            }
        }
        pendingFiles.remove(fileName)
        LocalBroadcastManager.getInstance(this@DownloadService).sendBroadcast(messageType)
    }

	/**
	 * Returns an empty string when the file already exists or the download completes, and returns
	 * the exception message, which may be null, on any failure.
	 */
	private fun downloadFileForMessage(fileUrl: String, fileName: String): String? {
        val taskFileDir = ControllerFile.instance.getDownloadsDirectory()

        val sourceFile = File(taskFileDir, fileName)
        var errorMsg: String? = ""
        if (!sourceFile.exists()) {
            // Missing organization keys become empty strings before the URL is re-signed with
            // AwsS3Util.
            val accessKey = (ControllerDb.instance.readItemOrganization(AppGlobals.getAccessKeyKey())
                ?: "").toString()
            val secretKey = (ControllerDb.instance.readItemOrganization(AppGlobals.getSecretKeyKey())
                ?: "").toString()

            val re_signedUrl = AwsS3Util.resignUrl(
                url = fileUrl,
                accessKey = accessKey,
                secretKey = secretKey
            )
            try {
                val url = URL(re_signedUrl)
                val connection = url.openConnection()
                connection.connect()

                BufferedInputStream(connection.getInputStream()).use { input ->

                    if (!taskFileDir.exists()) {
                        taskFileDir.mkdirs()
                    }
                    // Bytes go to a "_raw" file that is renamed only after the copy finishes, so
                    // an interrupted download never leaves a file under the final name that the
                    // exists checks would treat as complete.
                    FileOutputStream("${sourceFile.path}_raw").use { output ->
                        val data = ByteArray(1024)
                        var count: Int
                        while (input.read(data).also { count = it } != -1) {
                            output.write(data, 0, count)
                        }
                        output.flush()
                        output.close()
                        input.close()
                    }
                }
                ControllerFile.instance.renameFileInFolder(taskFileDir, "${fileName}_raw", fileName)

            } catch (e: Exception) {
                errorMsg = e.message
            }
        }
        return errorMsg
    }

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onCreate() {
	}
}
