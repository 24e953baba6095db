package app.paket.mile.helper

import android.net.Uri
import app.paket.mile.PaketDriverV2App
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.DateUtils
import app.sync.PrefsStore
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import java.io.File
import java.util.Date

/**
 * Object storage for photos, signatures and print captures, over the AWS SDK's S3 client.
 * The endpoint and bucket come from the organisation items "storage_endpoint" and
 * "storage_bucket" unless set here (or by -Dapp.storage.endpoint), so runs and tests can point
 * them at this machine.
 * Directories have the form "prod/<user>/<yyyy/MM/dd>", the layout of .mile/not_uploaded.
 */
object AwsS3Util {
    val instance get() = this

    var endpoint: String? = System.getProperty("app.storage.endpoint")
    var bucket: String? = null

    private const val PREFIX = "prod"
    private val clients = mutableMapOf<String, AmazonS3Client>()

    private fun endpointUrl(): String = (endpoint ?: ControllerDb.readItemOrganization("storage_endpoint")?.toString() ?: "").trimEnd('/')

    private fun bucketName(): String = bucket ?: ControllerDb.readItemOrganization("storage_bucket")?.toString() ?: ""

    /** The keys saved by SyncController.ConfigSaveCallback, per provider; "" is the current one. */
    private fun credentials(provider: String): Pair<String, String> {
        val keys = when (provider) {
            "hms" -> "SHARED_HMSAK" to "SHARED_HMSSK"
            "mlsto" -> "SHARED_MLSTOA" to "SHARED_MLSTOS"
            "swpe" -> "SHARED_SWPEA" to "SHARED_SWPES"
            else -> "SHARED_SWPCA" to "SHARED_SWPCS"
        }
        val access = PrefsStore.getString2(keys.first, "").ifBlank { (ControllerDb.readItemOrganization(AppGlobals.getAccessKeyKey()) ?: "").toString() }
        val secret = PrefsStore.getString2(keys.second, "").ifBlank { (ControllerDb.readItemOrganization(AppGlobals.getSecretKeyKey()) ?: "").toString() }
        return access to secret
    }

    private fun client(provider: String, access: String? = null, secret: String? = null): AmazonS3Client {
        val build = {
            val keys = if (access != null && secret != null) access to secret else credentials(provider)
            AmazonS3Client(BasicAWSCredentials(keys.first, keys.second)).apply {
                setEndpoint(endpointUrl())
                setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            }
        }
        return if (access != null) build() else synchronized(clients) { clients.getOrPut(provider, build) }
    }

    /** Dropped when the organisation data or keys change, so the next use reads them again. */
    fun clearClients() = synchronized(clients) { clients.clear() }

    /** ".../not_uploaded/<user>/<yyyy/MM/dd>/<file>" gives "prod/<user>/<yyyy/MM/dd>". */
    fun toProdKey(localPath: String): String {
        val dir = File(localPath).parent ?: ""
        return PREFIX + "/" + dir.substringAfter("not_uploaded/", dir.substringAfterLast('/'))
    }

    fun makeDirectory(): String {
        val user = PrefsStore.getString2("SHARED_USER_NAME", "")
        return "$PREFIX/$user/${DateUtils.formatWithPattern("yyyy/MM/dd")}"
    }

    fun getFileUrl(directory: String, filename: String): String = "${endpointUrl()}/${bucketName()}/$directory/$filename"

    /** "" for a file on the current storage (or no URL yet), else the host that holds it. */
    fun storageProviderFor(url: String?): String {
        if (url.isNullOrBlank() || url.startsWith(endpointUrl())) return ""
        return Uri.parse(url).host ?: ""
    }

    /** A fresh signed GET link for a stored file URL, or the URL itself when it is not ours. */
    fun resignUrl(url: String, accessKey: String, secretKey: String): String {
        val prefix = "${endpointUrl()}/${bucketName()}/"
        if (!url.startsWith(prefix)) return url
        val key = url.removePrefix(prefix).substringBefore('?')
        val expires = Date(System.currentTimeMillis() + 60 * 60 * 1000L)
        return client("", accessKey, secretKey).generatePresignedUrl(bucketName(), key, expires).toString()
    }

    fun uploadFile(file: File, filename: String, directory: String, listener: TransferListener) =
        upload(file, filename, directory, "", listener)

    fun upload(file: File, filename: String, directory: String, migrationProvider: String, listener: TransferListener) {
        val context = PaketDriverV2App.instance.applicationContext
        TransferNetworkLossHandler.getInstance(context)
        val transfer = TransferUtility.builder().s3Client(client(migrationProvider)).context(context).build()
        transfer.upload(bucketName(), "$directory/$filename", file).setTransferListener(listener)
    }
}
