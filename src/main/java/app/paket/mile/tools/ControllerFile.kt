/*
 * Manages the app's image and text files under a ".mile" folder in the external files directory,
 * where images sit in per-user, per-day folders split into a not_uploaded tree and an uploaded
 * tree. New images are written into the not_uploaded daily folder by saveBitmapToFile or
 * createImageFile. They are found again by name, with an optional prefix, first in the daily
 * folder and then by a recursive scan, and markAsUploaded copies them to the matching uploaded
 * path. Downloaded task files use a separate downloads folder under the internal files dir, and
 * handleTaskFiles queues the missing ones through ControllerDb and TaskRepository. Daily folder
 * paths depend on the shared user name and the day string DateUtils formats.
 */
package app.paket.mile.tools

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.text.TextUtils
import androidx.exifinterface.media.ExifInterface
import app.callback.TextCallback
import app.sync.AppGlobals
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.ImageHelper
import app.sync.TaskRepository
import app.sync.TextFormatter
import app.sync.AppTools
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Date
import kotlin.concurrent.thread

object ControllerFile {
    /**
     * Returns the object itself, so code that expects an instance accessor reaches the same
     * singleton.
     */
    val instance get() = this
    /**
     * Uses findFile, so not_uploaded wins over uploaded; returns an empty string rather than null
     * when nothing matches, so callers test for "".
     */
    fun getFilePath(fileName: String, prefix: String = ""): String {
        var result = ""
        val file = findFile(fileName, prefix)
        if (file != null) {
            if (file.exists()) {
                result = file.absolutePath
            }
        }
        return result
    }

    /**
     * Builds .mile/uploaded/<url-encoded user>/<yyyy/MM/dd>; the slashes in the pattern give three
     * nested folder levels, and a blank user name falls back to "unknown". Creates the folders
     * when absent and returns null only if mkdirs fails.
     */
    fun getUploadedDailyFolder(): File? {
        var foldername = DataTools.getSharedUserName()
        if (foldername.isNotBlank()) {
            foldername = TextFormatter.urlEncode(foldername)
        } else {
            foldername = "unknown"
        }
        val ymdFolder = DateUtils.formatWithPattern("yyyy/MM/dd")
        val uploadedDailyFolder =
            File(
                PaketDriverV2App.instance.getExternalFilesDir(null),
                ".mile/uploaded/$foldername/$ymdFolder"
            )
        return if (uploadedDailyFolder!!.exists()) uploadedDailyFolder else if (uploadedDailyFolder.mkdirs()) uploadedDailyFolder else null
    }

    /**
     * Same contract as getFilePath, but searches only the not_uploaded tree.
     */
    fun getNotUploadedFilePath(fileName: String, prefix: String = ""): String {
        var result = ""
        val file = findNotUploadedFile(fileName, prefix)
        if (file != null) {
            if (file.exists()) {
                result = file.absolutePath
            }
        }
        return result
    }

    /**
     * Checks the daily folder under the plain name, then the prefixed name, then every file at any
     * depth under not_uploaded, and returns the first match. With the default empty prefix, the
     * second check repeats the first.
     */
    fun findNotUploadedFile(fileName: String, prefix: String = ""): File? {
        var file = getNotUploadedFile(fileName)
        if (file != null) {
            if (file.exists()) {
                return file
            }
        }

        file = getNotUploadedFile(prefix + fileName)
        if (file != null) {
            if (file.exists()) {
                return file
            }
        }

        // The scan reaches earlier days, other users' folders and extra subfolders, but it never
        // returns names containing "OCRPhoto.", because listFilesRecursively drops them.
        val arrayFiles = listFilesRecursively("not_uploaded")
        for (fileRecursively in arrayFiles) {
            if (fileRecursively.name == fileName || fileRecursively.name == prefix + fileName) {
                return fileRecursively
            }
        }

        return null
    }

    /**
     * A hit in not_uploaded is returned without looking at uploaded; the result is null when
     * neither tree has the name.
     */
    fun findFile(fileName: String, prefix: String = ""): File? {
        var file = findNotUploadedFile(fileName, prefix)
        if (file == null || !file.exists()) {
            file = findUploadedFile(fileName, prefix)
        }

        return file
    }

    /**
     * The returned File may not exist yet; it is null only when the daily folder cannot be
     * created.
     */
    fun getNotUploadedFile(filename: String): File? {
        val dailyFolder = getNotUploadedDailyFolder()

        return if (dailyFolder != null) File(dailyFolder, filename) else null
    }

    /**
     * Mirrors findNotUploadedFile for the uploaded tree: today's folder under both names first,
     * then a recursive scan.
     */
    fun findUploadedFile(fileName: String, prefix: String): File? {
        var uploadedFile = File(getUploadedDailyFolder(), fileName)
        if (uploadedFile.exists()) {
            return uploadedFile
        }

        uploadedFile = File(getUploadedDailyFolder(), prefix + fileName)
        if (uploadedFile.exists()) {
            return uploadedFile
        }

        val arrayFiles = listFilesRecursively("uploaded")
        for (fileRecursively in arrayFiles) {
            if (fileRecursively.name == fileName || fileRecursively.name == prefix + fileName) {
                return fileRecursively
            }
        }

        return null
    }

    /**
     * The target folder comes from getNotUploadedDirectory, which drops the first segment of
     * uploadedImageDirectory. Returns false if that folder cannot be made; exceptions from copyTo
     * reach the caller.
     */
    fun moveFileToFolder(
        uploadedImageDirectory: String,
        fileToMigrate: File,
        prefix: String = ""
    ): Boolean {
        var copied = false
        var newFile: File
        val folder = getNotUploadedDirectory(uploadedImageDirectory)
        if (folder != null) {
            val newfilename = prefix + fileToMigrate.name
            newFile = File(folder, newfilename)
            fileToMigrate.copyTo(newFile, true)
            copied = newFile.exists()
        }

        // The original is deleted only after the copy is seen on disk, so a failed copy leaves the
        // source in place.
        if (copied) {
            //Remove the original file
            fileToMigrate.delete()
        }

        return copied
    }

    /**
     * The destination replaces every "not_uploaded" in the absolute path with "uploaded". For
     * example, .mile/not_uploaded/<user>/<day>/x.S.image becomes
     * .mile/uploaded/<user>/<day>/x.S.image. copyFile creates the missing parent folders. Only the
     * unprefixed lookup is used.
     */
    fun markAsUploaded(fileName: String) {
        val fileToMigrate = findNotUploadedFile(fileName)
        if (fileToMigrate != null) {
            var destinationFolder = fileToMigrate.absolutePath
            destinationFolder = destinationFolder.replace("not_uploaded", "uploaded")
            if (copyFile(fileToMigrate, File(destinationFolder))) {
                //Remove the original file
                fileToMigrate.delete()
            }
        }
    }

    /**
     * Creates the parent folders and an empty destination, then sends the whole source through a
     * FileChannel. FileOutputStream truncates an existing destination. Returns true only if
     * transferFrom returns without an exception; any exception is swallowed and reported as false.
     */
    fun copyFile(sourceFile: File, destFile: File): Boolean {
        if (!destFile.parentFile.exists()) {
            destFile.parentFile.mkdirs()
        }

        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null

        var success = false

        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            destination!!.transferFrom(source, 0, source!!.size())
            success = true
        } catch (ex: Exception) {
        } finally {
            // Runs whether or not the transfer succeeded; a channel stays null when its stream
            // failed to open.
            source?.close()
            destination?.close()
        }

        return success
    }

    /**
     * File.createTempFile adds a unique random part between "<prefix>." and "S.image", and with a
     * null directory it uses the system temp folder. The prefix argument must be at least three
     * characters, so prefixFilename needs at least two.
     */
    @Throws(IOException::class)
    fun createTempImageFile(prefixFilename: String, extraFolder: String): File {
        var dailyFolder = getNotUploadedDailyFolder()
        var folderFlow = dailyFolder
        if (folderFlow != null && extraFolder.isNotBlank()) {
            folderFlow = File(folderFlow, extraFolder)
            if (!folderFlow.exists()) {
                folderFlow.mkdirs()
            }
        }

        val file = File.createTempFile(
            "${prefixFilename}.",  /* prefix */
            "S.image", /* suffix */
            folderFlow /* directory */
        )

        return file
    }

    /**
     * Builds key[.user][.taskId][.millis].S.image, with the user name passed through
     * stripNonAlphanumeric and empty parts skipped. For example, key "photo", user "jdoe", task
     * "T42" and millis 1700000000000 give photo.jdoe.T42.1700000000000.S.image, written as JPEG at
     * quality 90. Without the timestamp, a second save under the same parts overwrites the earlier
     * file.
     */
    fun saveBitmapToFile(
        bitmap: Bitmap,
        key: String,
        taskId: String,
        username: String,
        addTimestamp: Boolean = true,
        returnAbsolutePath: Boolean = false,
        extraFolder: String = ""
    ): String {
        var newImageName = ""
        val SEPARATOR = "."
        val SUFFIX = SEPARATOR + "S." + "image"

        newImageName = key
        if (username.isNotEmpty()) {
            newImageName += SEPARATOR + TextFormatter.stripNonAlphanumeric(username)
        }

        if (taskId.isNotEmpty()) {
            newImageName += SEPARATOR + taskId
        }

        if (addTimestamp) {
            newImageName += SEPARATOR + DateUtils.currentMillis().toString()
        }

        // ".S.image" is the same ending that createImageFile uses.
        newImageName += SUFFIX

        var dailyFolder = getNotUploadedDailyFolder()
        var flowFolder = dailyFolder
        if (flowFolder != null && extraFolder.isNotBlank()) {
            flowFolder = File(flowFolder, extraFolder)
            if (!flowFolder.exists()) {
                flowFolder.mkdirs()
            }
        }

        // A null folder means the daily folder could not be created.
        val file = if (flowFolder != null) File(flowFolder, newImageName) else null
        if (file != null) {
            try {
                val stream: OutputStream = FileOutputStream(file)
                stream.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    it.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                file.delete()
                return ""
            }
            // An empty string means that no folder was available or that writing the file failed.
            newImageName = if (returnAbsolutePath) file.absolutePath else newImageName
        } else {
            newImageName = ""
        }

        return newImageName
    }

    /**
     * A photo saved as saveBitmapToFile does; a reference (the component it belongs to) goes after
     * the key, the form in which extractTaskId finds the id in part 3.
     */
    fun savePhoto(bitmap: Bitmap, key: String, taskId: String, username: String, reference: String = ""): String =
        saveBitmapToFile(bitmap, if (reference.isEmpty()) key else key + "." + TextFormatter.stripNonAlphanumeric(reference), taskId, username)

    /**
     * Writes "temp"+filename beside the existing not_uploaded file and leaves the original
     * untouched. Returns null when the file is not found or on any exception, which is recorded to
     * Crashlytics and shown as a toast.
     */
    fun resizeBitmapIntoNewFile(
        bitmap: Bitmap,
        filename: String,
        quality: Int,
        resolution: Int
    ): File? {
        var destinatonFile: File? = null
        try {
            val currentFile = findNotUploadedFile(filename)
            if (currentFile != null) {
                val originalPath = currentFile.absolutePath
                val exif = ExifInterface(originalPath)
                val orientation = exif.getAttribute("Orientation")

                val destinationFolder = currentFile.parentFile
                val tempFile = File(destinationFolder, "temp$filename")
                tempFile.createNewFile()

                // Scales only below quality 100 and above 10000*resolution bytes. For example,
                // with resolution 1024 the threshold is 10,240,000 bytes, and a 3000x4000
                // ARGB_8888 bitmap (48,000,000 bytes) is scaled.
                val doc = if (quality != 100 && bitmap.byteCount > 10000 * resolution) ImageHelper.scaleToMaxSide(bitmap, resolution) else bitmap

                val bos = ByteArrayOutputStream()
                doc.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                val bitmapdata = bos.toByteArray()

                var fos: FileOutputStream? = null
                fos = FileOutputStream(tempFile)

                fos.use {
                    it.write(bitmapdata)
                    it.flush()
                }

                // Keep the original orientation on the resized file
                if (orientation != null) {
                    // This is the same path as tempFile. It is opened again after the JPEG bytes
                    // are written, because saveAttributes rewrites the file on disk.
                    val exif2 = ExifInterface(destinationFolder.absolutePath + "/temp" + filename)
                    exif2.setAttribute("Orientation", orientation)
                    exif2.saveAttributes()
                }

                // Both bitmaps are recycled only on this success path, so the caller's bitmap is
                // unusable after a successful resize.
                doc.recycle()
                bitmap.recycle()

                destinatonFile = tempFile
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppTools.showToast(PaketDriverV2App.instance.applicationContext, e.message ?: "Error resizeBitmapIntoNewFile")
        }

        return destinatonFile
    }

    /**
     * Before writing, copies an existing file to "__copy"+name in the same folder. It then writes
     * the bitmap as JPEG at quality 100 and deletes the copy. Returns true only when all of this
     * succeeds.
     */
    fun overwriteWithBitmap(file: File, bitmap: Bitmap): Boolean {
        try {
            file.parentFile?.mkdirs()
            var recoveryFile: File? = null
            //backup current file
            if (file.exists()) {
                //CREATE RECOVERY FILE
                recoveryFile = File(file.parentFile.absolutePath, "__copy" + file.name)
                file.copyTo(recoveryFile, true)
            }

            FileOutputStream(file, false).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }

            //DELETE RECOVERY FILE IN CASE
            recoveryFile?.delete()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after an exception. If the backup exists, it is copied back over the partly
        // written file and then deleted.
        try {
            val recoveryFile = File(file.parentFile.absolutePath, "__copy" + file.name)
            //TRY TO RESTORE THE COPY
            if (recoveryFile.exists()) {
                recoveryFile.copyTo(file, true)
                recoveryFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Creates only the single .mile level with mkdir and returns a path string without creating
     * the file. Returns null for an empty name or when .mile cannot be made.
     */
    fun getMileFilePath(fileName: String): String? {
        try {
            val file = File(PaketDriverV2App.instance.getExternalFilesDir(null), ".mile")
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return null
                }
            }

            if (!TextUtils.isEmpty(fileName)) {
                return file.absolutePath + "/" + fileName
            }
        } catch (e: Exception) {
            DebugLog.logError("global ex " + e.message)
            return null
        }

        return null
    }

    /**
     * Lives under the internal filesDir, not the external dir used for images, at .mile/Download.
     * It is not created here.
     */
    fun getDownloadsDirectory(): File {
        return File(PaketDriverV2App.instance.filesDir, ".mile/" + Environment.DIRECTORY_DOWNLOADS)
    }

    /**
     * When taskId is non-empty and a daily folder exists, the name is
     * prefix.taskId[.millis].S.image. An existing file is reused, so without a timestamp the same
     * prefix and task share one file. An empty taskId, a null folder or an IOException from
     * createNewFile all fall back to a unique temp file.
     */
    @Throws(IOException::class)
    fun createImageFile(
        prefixFilename: String,
        taskId: String,
        addTimestamp: Boolean = true,
        extraFolder: String = ""
    ): File? {
        var imageFile: File

        if (taskId.isNotEmpty()) {
            var dailyFolder = getNotUploadedDailyFolder()
            if (dailyFolder != null && extraFolder.isNotBlank()) {
                dailyFolder = File(dailyFolder, extraFolder)
                if (!dailyFolder.exists()) {
                    dailyFolder.mkdirs()
                }
            }

            if (dailyFolder != null) {
                val imageFileName =
                    if (addTimestamp) prefixFilename + "." + taskId + "." + DateUtils.currentMillis()
                        .toString() + ".S.image"
                    else prefixFilename + "." + taskId + ".S.image"

                try {
                    imageFile = File(
                        dailyFolder,
                        imageFileName
                    )
                    if (!imageFile.exists()) {
                        imageFile.createNewFile()
                    }
                } catch (e: IOException) {
                    imageFile = createTempImageFile(prefixFilename, extraFolder)
                }
            } else {
                imageFile = createTempImageFile(prefixFilename, extraFolder)
            }
        } else {
            imageFile = createTempImageFile(prefixFilename, extraFolder)
        }

        return imageFile
    }

    /**
     * Expects at least four dot-separated parts. In photo.jdoe.T42.1700000000000.S.image, part 3
     * is the 13-digit timestamp, so part 2 ("T42") is returned. With a reference, as in
     * photo.ref.jdoe.T42.1700000000000.S.image, part 3 is "T42" itself.
     */
    fun extractTaskId(fileName: String): String {
        val splittedFileName = fileName.split(".")

        var taskId: String
        if (splittedFileName[3].length == 13) {
            taskId = splittedFileName[2]
        } else {
            taskId = splittedFileName[3]
        }
        return taskId
    }

    /**
     * Scans every day and user folder under uploaded. It deletes files whose names contain the
     * stripped user name, are not listed exactly in except, and were last modified before
     * yesterday according to DateUtils. An empty except list excludes nothing. Any exception
     * silently ends the pass.
     */
    fun deleteOldFiles(except: ArrayList<String>, username: String) {
        try {
            val files = listFilesRecursively("uploaded")
            if (files.count() > 0) {
                for (file in files) {
                    val date1 = Date(file.lastModified())
                    val fileName = file.name
                    if (fileName.contains(TextFormatter.stripNonAlphanumeric(username))) {
                        if (except.count() > 0) {
                            if (except.indexOf(fileName) == -1 && file.exists() && DateUtils.isBeforeYesterday(date1)) {
                                file.delete()
                            }
                        } else if (file.exists() && DateUtils.isBeforeYesterday(date1)) {
                            file.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    fun getDownloadedFile(fileName: String): File {
        return File(getDownloadsDirectory(), fileName)
    }

    /**
     * Takes the text after the last "/"; a path without "/" comes back whole, since lastIndexOf
     * gives -1 and the substring starts at 0.
     */
    fun getFileNameFromPath(absolutePath: String): String {
        return absolutePath.substring(absolutePath.lastIndexOf("/") + 1)
    }

    /**
     * Deletes on a new thread and returns immediately. Matches any name containing taskId as a
     * substring, so "T4" also matches names with "T42".
     */
    fun removeDownloadedFilesByTaskId(taskId: String) {
        thread {
            val files = getDownloadsDirectory().listFiles()
            files?.let {
                for (file in files) {
                    if (file.name.indexOf(taskId) > -1) {
                        try {
                            file.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the first path segment and places the rest under .mile/not_uploaded; for example,
     * "uploaded/jdoe/extra" becomes .mile/not_uploaded/jdoe/extra. Creates the folder if needed
     * and returns null only if mkdirs fails.
     */
    fun getNotUploadedDirectory(uploadedImageDirectory: String): File? {
        val arrSplits = uploadedImageDirectory!!.split("/")
        val mutableArray = arrSplits.toMutableList()
        mutableArray.removeAt(0)

        val path = TextUtils.join("/", mutableArray)
        val file = File(
            PaketDriverV2App.instance.getExternalFilesDir(null),
            ".mile/not_uploaded/$path"
        )
        return if (file!!.exists()) file else if (file.mkdirs()) file else null
    }

    /**
     * Does nothing when the source is missing; the result of renameTo and any exception are
     * ignored.
     */
    fun renameFileInFolder(folder: File, from: String, to: String) {
        try {
            val file1 = File(folder, from)
            val file2 = File(folder, to)
            if (file1.exists()) {
                file1.renameTo(file2)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Tries renameTo first. If that fails, it copies with overwrite and deletes the source, and it
     * reports true once the copy exists, even if the delete fails.
     */
    fun renameFile(file: File, newFileName: String): Boolean {
        var success = false
        val folder = file.getParentFile()
        val file2 = File(folder.absolutePath, newFileName)
        val completed = file.renameTo(file2)
        if (!completed) {
            try {
                file.copyTo(file2, true)
                if (file2.exists()) {
                    file.delete()
                    success = true
                }
            } catch (e: Exception) {

            }
        } else {
            success = true
        }
        return success
    }

    /**
     * The not_uploaded counterpart of getUploadedDailyFolder, with the same encoding, "unknown"
     * fallback and null on mkdirs failure; every new image path starts here.
     */
    fun getNotUploadedDailyFolder(): File? {
        var foldername = DataTools.getSharedUserName()
        if (foldername.isNotBlank()) {
            foldername = TextFormatter.urlEncode(foldername)
        } else {
            foldername = "unknown"
        }
        val ymdFolder = DateUtils.formatWithPattern("yyyy/MM/dd")
        val uploadedDailyFolder =
            File(
                PaketDriverV2App.instance.getExternalFilesDir(null),
                ".mile/not_uploaded/$foldername/$ymdFolder"
            )
        return if (uploadedDailyFolder!!.exists()) uploadedDailyFolder else if (uploadedDailyFolder.mkdirs()) uploadedDailyFolder else null
    }

    /**
     * For each file item, it builds a name from taskId and the URL's file name. It queues a
     * download through TaskRepository only if the file is absent from the downloads folder and no
     * entry with the same taskId and URL is already queued. Items without a taskId or URL show a
     * toast when a context is given.
     */
    fun handleTaskFiles(context: Context?, taskData: Map<String, Any>) {
        var files: MutableList<MutableMap<String, Any?>>? = null
        try {
            // The generic cast is unchecked, so only a non-list value throws here, and that leaves
            // files null so nothing is processed.
            files = taskData["files"] as MutableList<MutableMap<String, Any?>>?
        } catch (e: ClassCastException) {
        }

        if (files != null) {
            if (files.size > 0) {
                for (item in files) {
                    val taskId = taskData["taskId"]?.toString() ?: ""
                    val url = (item[AppGlobals.getUrlKey()] ?: "").toString()
                    if (taskId.isNotBlank() && url.isNotBlank()) {
                        val fileName = AppTools.buildTaskFileKey(
                            taskId,
                            AppTools.getFileNameFromUrl(url)
                        )

                        //Verify if it exists. Check folder downloads
                        var exists: Boolean? = null
                        val downloadedFolder = getDownloadsDirectory()
                        if (downloadedFolder.exists()) {
                            exists = File(downloadedFolder, fileName).exists()
                        } else {
                            val created = downloadedFolder.mkdirs()
                            if (created) {
                                exists = File(downloadedFolder, fileName).exists()
                            }
                        }

                        var existsInQueue = false
                        // Each queue entry is expected to hold a data map with taskId and a file
                        // map carrying the URL; entries of another shape throw uncaught
                        // ClassCastExceptions.
                        val allDownloadsTasks = ControllerDb.readDownloadQueue()
                        for (downloadTask in allDownloadsTasks) {
                            val taskDownloaded =
                                downloadTask[AppGlobals.getDataKey()] as MutableMap<String, Any>
                            val taskDownloadedFile =
                                taskDownloaded[AppGlobals.getFileKey()] as MutableMap<String, Any>
                            if (taskDownloaded["taskId"] == taskId && taskDownloadedFile[AppGlobals.getUrlKey()] == url) {
                                existsInQueue = true
                                break
                            }
                        }

                        if (exists == false && !existsInQueue) {
                            val cacheTaskObject = mutableMapOf<String, Any>()
                            cacheTaskObject["taskId"] = taskId as Any
                            cacheTaskObject[AppGlobals.getFileKey()] = item as Any
                            TaskRepository.cacheDownloadedTask(cacheTaskObject)
                        }
                    } else {
                        if (context != null) {
                            AppTools.showToast(
                                context,
                                context.getString(R.string.info_taskid_or_url_not_found)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The folder path is relative to .mile and the scan goes depth-first through subfolders. It
     * returns only files, never directories, and skips names containing "OCRPhoto.". A missing
     * folder gives an empty list.
     */
    fun listFilesRecursively(folder: String): List<File> {
        val data = mutableListOf<File>()

        val foldername = folder
        val file = File(
            PaketDriverV2App.instance.getExternalFilesDir(null),
            ".mile/$folder"
        )
        if (file.exists()) {
            val files = file.listFiles()
            if (files != null) {
                for (item in files) {
                    val fileName = item.name
                    if (item.isDirectory) {
                        val folderName = "$foldername/$fileName"
                        val subFolder = listFilesRecursively(folderName)
                        data.addAll(subFolder)
                    } else {
                        // Skip OCR photo files
                        if (!fileName.contains("OCRPhoto.")) {
                            data.add(item)
                        }
                    }
                }
            }
        }

        return data
    }

    /**
     * Writes body to .mile/<completeFileName>, replacing any content. .mile is not created here,
     * so a missing folder makes createNewFile throw and the method returns null.
     */
    fun writeTextFile(body: String, completeFileName: String): File? {
        val file = File(
            PaketDriverV2App.instance.getExternalFilesDir(null),
            ".mile"
        )

        var textFile: File? = null
        try {
            val newFile = File(file, completeFileName)
            if (!newFile.exists()) newFile.createNewFile()

            newFile.writeText(body)
            textFile = newFile
        } catch (e: IOException) {

        }
        return textFile
    }

    /**
     * The first cached entry whose firestoreKey equals taskId and whose firestorePathTo equals the
     * path gets exactly one callback: onText with imageName, onValue with arrayPicture, or
     * onClear. When nothing matches, onClear is called.
     */
    fun lookupTaskImage(taskId: String, rawDataSourcePath: String, listener: TextCallback) {
        var pathTo = rawDataSourcePath
        // "\$" is a literal dollar sign, so "$a/b" is compared as "a/b".
        if (pathTo.startsWith("\$")) {
            pathTo = pathTo.substring(1)
        }

        val cursor = ControllerDb.readCachedImages()

        for (item in cursor) {
            val firestoreKey = item["firestoreKey"].toString()
            val fireTo = item["firestorePathTo"].toString()
            if (firestoreKey == taskId && fireTo == pathTo) {
                if (item.containsKey("imageName")) {
                    listener.onText(item["imageName"].toString())
                    return  // stop procesar
                } else {
                    val arrayPicture = item["arrayPicture"]
                    if (arrayPicture != null) {
                        listener.onValue(arrayPicture)
                    } else {
                        listener.onClear()
                    }
                    return
                }
            }
        }

        listener.onClear()
    }
}
