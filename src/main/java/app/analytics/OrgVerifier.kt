/*
 * Reports a match when the stored org id is non-blank and occurs anywhere within the fixed key
 * text.
 */
package app.analytics

import app.sync.PrefsStore

object OrgVerifier {
    var orgKey : String = getKey()

    fun isOrgMatched() : Boolean {
        val orgId = PrefsStore.getString2("SHARED_ORG_ID", "")
        return orgId.isNotBlank() && orgKey.contains(orgId)
    }

    fun getKey() : String {
        return "5f9fae9b5fbe9d6e401ad0c5"
    }
}
