/*
 * Wraps one private SharedPreferences file, opened from the application context, in typed getters
 * and setters. Every call looks the file up again and holds no state of its own. Every setter
 * commits with apply(), which updates the in-memory values at once and writes to disk in the
 * background. Doubles are stored as the long bits of their value, because SharedPreferences has no
 * double type. clearSession wipes the whole file but keeps four keys, then resets the login held
 * in SessionManager.
 */
package app.sync

import android.content.Context
import android.content.SharedPreferences

import app.paket.mile.PaketDriverV2App

object PrefsStore {
    const val PREFS_NAME = "paket_mile_preference"

    /**
     * Reads the four kept keys before clearing and writes them back after it. A key that was
     * absent reads as "" and is then written back as "", so after this call all four keys exist.
     * Example: with no theme_colour set, theme_colour holds "" afterwards.
     */
    fun clearSession() {
        // Keep values that should survive clearing the preferences
        val organizationData = getString2("SHARED_ORGANIZATION_DATA", "")
        val themeColor = getString2("theme_colour", "")
        val statusBarColor = getString2("status_bar_colour", "")
        val fcmToken = getString2("SHARED_FCM_TOKEN", "")

        // Clear all preferences
        val prefs =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
        // apply() clears the shared in-memory map at once, so the puts below land after the clear
        // and are not wiped by it.
        prefs.edit().clear().apply()

        // Restore values
        DebugLog.logDebug("data theme $themeColor, statusbar color $statusBarColor")
        putString("SHARED_ORGANIZATION_DATA", organizationData)
        putString("theme_colour", themeColor)
        putString("status_bar_colour", statusBarColor)
        putString("SHARED_FCM_TOKEN", fcmToken)

        // Clear session related data
        SessionManager.login = null
        // The stored login and its JSON copy are reset only after the preferences are rebuilt, so
        // a reader never sees the old session with fresh preferences.
        SessionManager.setLoginJson("")
    }

    // Doubles are stored as their long bits
    fun getDouble(
        key: String,
        def: Double,
    ): Double {
        val preferences: SharedPreferences =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(PREFS_NAME, 0)
        // The default is turned into bits as well, so a missing key gives back def exactly.
        // Example: getDouble("x", 1.5) on an empty file returns 1.5.
        return java.lang.Double.longBitsToDouble(preferences.getLong(key, java.lang.Double.doubleToLongBits(def)))
    }

    fun getInt2(
        key: String,
        def: Int,
    ): Int {
        val preferences: SharedPreferences =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(PREFS_NAME, 0)
        return preferences.getInt(key, def)
    }

    fun getLong2(
        key: String,
        defValue: Long,
    ): Long {
        val preferences: SharedPreferences =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(PREFS_NAME, 0)
        return preferences.getLong(key, defValue)
    }

    // The plain names that most callers use read the same values as the *2 getters.
    fun getString(key: String, defValue: String): String = getString2(key, defValue)

    fun getBoolean(key: String, def: Boolean): Boolean = getBoolean2(key, def)

    fun getLong(key: String, def: Long): Long = getLong2(key, def)

    fun getString2(
        key: String,
        defValue: String,
    ): String {
        val preferences: SharedPreferences =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(PREFS_NAME, 0)
        // getString is nullable on the platform side, so a null stored value or a null result
        // falls back to defValue and this never returns null.
        return preferences.getString(key, defValue) ?: defValue
    }

    fun getBoolean2(
        key: String,
        def: Boolean,
    ): Boolean {
        val preferences: SharedPreferences =
            PaketDriverV2App.instance.applicationContext.getSharedPreferences(PREFS_NAME, 0)
        return preferences.getBoolean(key, def)
    }

    fun putDouble(
        key: String,
        value: Double,
    ) {
        val preferences: SharedPreferences.Editor =
            PaketDriverV2App.instance.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
        // Writes the raw bit pattern of the double as a long, which getDouble turns back with
        // longBitsToDouble.
        preferences.putLong(key, java.lang.Double.doubleToRawLongBits(value))
        preferences.apply()
    }

    fun putInt(
        key: String,
        value: Int,
    ) {
        val preferences: SharedPreferences.Editor =
            PaketDriverV2App.instance.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
        preferences.putInt(key, value)
        preferences.apply()
    }

    fun putLong(
        key: String,
        value: Long,
    ) {
        val preferences: SharedPreferences.Editor =
            PaketDriverV2App.instance.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
        preferences.putLong(key, value)
        preferences.apply()
    }

    fun putString(
        key: String,
        value: CharSequence,
    ) {
        val preferences: SharedPreferences.Editor =
            PaketDriverV2App.instance.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
        // Any CharSequence is flattened with toString(), so styled text loses its spans when
        // stored.
        preferences.putString(key, value.toString())
        preferences.apply()
    }

    fun putBoolean(
        key: String,
        value: Boolean,
    ) {
        val preferences: SharedPreferences.Editor =
            PaketDriverV2App.instance.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
        preferences.putBoolean(key, value)
        preferences.apply()
    }
}
