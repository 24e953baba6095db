/*
 * Opens a WhatsApp chat with a phone number and an optional message, starting from a WhatsApp send
 * link. The installed activities that handle the link are filtered to packages whose name contains
 * "com.whatsapp". A single match is launched directly, and several matches are offered through a
 * chooser. With no match, or when launching fails, it opens the Conversation activity or, failing
 * that, the store page.
 */
package app.sync

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R

object WhatsAppHelper {
    /**
     * Any package whose name contains "com.whatsapp" is kept. Each match becomes an explicit
     * ACTION_VIEW intent for that activity, labelled with its own label and icon.
     */
    fun queryShareTargets(context: Context, url: String): List<LabeledIntent> {
        val pm: PackageManager = context.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.data = Uri.parse(url)
        val resInfo = pm.queryIntentActivities(viewIntent, 0)
        val targetedShareIntents: MutableList<LabeledIntent> = ArrayList<LabeledIntent>()

        for (index in resInfo.indices) {
            val resolveInfo = resInfo[index]
            val packageName = resolveInfo.activityInfo.packageName
            if (packageName.contains("com.whatsapp")) {
                val intent = Intent()
                intent.setComponent(ComponentName(packageName, resolveInfo.activityInfo.name))
                intent.setAction(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                val labeledIntent = LabeledIntent(
                    intent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon)
                targetedShareIntents.add(labeledIntent)
            }
        }

        return targetedShareIntents
    }

    /**
     * Opens the store listing through a market: URI. startActivity throws
     * ActivityNotFoundException when nothing handles it, and shareToWhatsApp catches that.
     */
    fun openWhatsAppStore(context: Context) {
        val uriMarket = Uri.parse("market://details?id=com.whatsapp")
        val intent = Intent(Intent.ACTION_VIEW, uriMarket)
        context.startActivity(intent)
    }

    fun shareToWhatsApp(localContext: Context, phone: String, message: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val sb = StringBuilder("https://api.whatsapp.com/send?phone=$phone")
        // A blank message, or the literal text "null", leaves the text parameter off. Otherwise
        // the message is URL-encoded.
        if (message.isNotBlank() && (message != "null")) {
            sb.append("&text=${TextFormatter.urlEncode(message)}")
        }
        val strWaUri = sb.toString()

        try {
            intent.data = Uri.parse(strWaUri)
            val shareTargets = queryShareTargets(localContext, strWaUri)
            if (shareTargets.isNotEmpty()) {
                if (shareTargets.size > 1) {
                    // Up to API 30 the title comes from a string resource, and later releases use
                    // a fixed "Open with".
                    val chooserTitle = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        localContext.getString(R.string.title_chooser_wa)
                    } else {
                        "Open with"
                    }
                    // The chooser shares the link as plain text. EXTRA_INITIAL_INTENTS puts the
                    // matched WhatsApp activities at the front of the list.
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, strWaUri)
                    }
                    val chooserIntent = Intent.createChooser(shareIntent, chooserTitle)
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareTargets.toTypedArray())
                    localContext.startActivity(chooserIntent)
                } else {
                    // With exactly one target, the original view intent is pinned to that package.
                    val packageName = shareTargets[0].sourcePackage
                    intent.setPackage(packageName)
                    localContext.startActivity(intent)
                }
            } else {
                openWhatsAppChat(localContext, phone)
            }
        } catch (e: ActivityNotFoundException) {
            try {
                openWhatsAppChat(localContext, phone)
            } catch (ex: ActivityNotFoundException) {
                // Nothing can open the chat or the store; the toast below still informs the user.
            }
            val errMsg = "Whatsapp app not installed in your phone Error : ${e.message}"
            val app = PaketDriverV2App.instance
            AppTools.showToast(app, errMsg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Launches the Conversation activity with a jid built from phone. When the package is not
     * installed, it opens the store page and shows a toast.
     */
    fun openWhatsAppChat(context: Context, phone: String) {
        val whatsAppInstalled = isPackageInstalled(context, "com.whatsapp")
        if (whatsAppInstalled) {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
                putExtra("jid", "$phone@s.whatsapp.net")
            }
            context.startActivity(intent)
        } else {
            openWhatsAppStore(context)
            val app = PaketDriverV2App.instance
            val errMsg = "Whatsapp app not installed in your phone"
            AppTools.showToast(app, errMsg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Installation is checked by asking PackageManager for the package info, and
     * NameNotFoundException means not installed.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (ex: PackageManager.NameNotFoundException) {
            false
        }
    }
}
