/*
 * Stores the app's settings, credentials and session state in an encrypted SharedPreferences file
 * and exposes each one as a typed property. Construction first builds a 256-bit GCM keystore key
 * spec, then wraps it in a MasterKey, then opens the encrypted file with that key. Property
 * initializers run top to bottom, so this chain must stay in this order. Every setter writes
 * through one shared editor and commits at once, and getters fall back to an empty string, 0,
 * false or a fixed option when a key is missing. clear() resets values through the setters, and
 * destroyOld() wipes the default unencrypted preferences a single time.
 */
package com.pelnevex.atmsexpressscanner.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelnevex.atmsexpressscanner.Constants.AutoDismissOptions
import com.pelnevex.atmsexpressscanner.Constants.AutoLogoutOptions
import com.pelnevex.atmsexpressscanner.Constants.Defaults

/**
 * Class to store information in the local storage.
 *
 */
class PreferenceHelper(private val context: Context) {

    /**
     * Keystore parameters for the master key under MASTER_KEY_ALIAS: it can both encrypt and
     * decrypt, uses GCM block mode with no padding, and is KEY_SIZE bits long.
     */
    private val keyGenParameterSpec = KeyGenParameterSpec.Builder(
        MASTER_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(KEY_SIZE)
        .build()

    /**
     * Reads keyGenParameterSpec, so it must stay declared after that field.
     */
    private val masterKey = MasterKey.Builder(context, MASTER_KEY_ALIAS)
        .setKeyGenParameterSpec(keyGenParameterSpec)
        .build()

    /**
     * Opens or creates the file named "Preferences". AES256_SIV is deterministic, so the same key
     * name always encrypts to the same stored entry and lookups by name keep working. Values are
     * encrypted with AES256_GCM.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "Preferences",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * One editor serves every setter for the object's lifetime. commit() flushes everything
     * pending in it, so any put left uncommitted would be written by the next setter's commit.
     */
    private val editor = preferences.edit()

    /**
     * Returns NEVER when nothing has been stored yet.
     */
    var autoDismiss: String
        get() = preferences.getString(AUTO_DISMISS, AutoDismissOptions.NEVER) ?: AutoDismissOptions.NEVER
        set(value) {
            // Only the four listed options are stored as given. Any other string, such as "3", is
            // stored as NEVER instead.
            if (arrayOf(AutoDismissOptions.TWO_SECONDS,
                    AutoDismissOptions.FIVE_SECONDS,
                    AutoDismissOptions.TEN_SECONDS,
                    AutoDismissOptions.NEVER).contains(value))
            {
                editor.putString(AUTO_DISMISS, value)
                // commit() writes synchronously, so the value is on disk when the setter returns.
                editor.commit()
            }
            else
            {
                editor.putString(AUTO_DISMISS, AutoDismissOptions.NEVER)
                editor.commit()
            }
        }

    /**
     * Returns NEVER when nothing has been stored yet.
     */
    var autoLogout: String
        get() = preferences.getString(AUTO_LOGOUT, AutoLogoutOptions.NEVER) ?: AutoLogoutOptions.NEVER
        set(value) {
            // Same rule as autoDismiss: anything outside the four logout options is stored as
            // NEVER.
            if (arrayOf(AutoLogoutOptions.FIFTEEN_MINUTES,
                    AutoLogoutOptions.THIRTY_MINUTES,
                    AutoLogoutOptions.SIXTY_MINUTES,
                    AutoLogoutOptions.NEVER).contains(value))
            {
                editor.putString(AUTO_LOGOUT, value)
                editor.commit()
            }
            else
            {
                editor.putString(AUTO_LOGOUT, AutoLogoutOptions.NEVER)
                editor.commit()
            }
        }

    var autoProcess: Boolean
        get() = preferences.getBoolean(AUTO_PROCESS, false)
        set(value) {
            editor.putBoolean(AUTO_PROCESS, value)
            editor.commit()
        }

    var accessToken: String
        get() = preferences.getString(ACCESS_TOKEN, "") ?: ""
        set(value) {
            editor.putString(ACCESS_TOKEN, value)
            editor.commit()
        }

    var checkOutMode: Boolean
        get() = preferences.getBoolean(CHECK_OUT_MODE, false)
        set(value) {
            editor.putBoolean(CHECK_OUT_MODE, value)
            editor.commit()
        }

    var oldDestroyed: Boolean
        @JvmName("oldDestroyed")
        get() = preferences.getBoolean(OLD_DESTROYED, false)
        set(value) {
            editor.putBoolean(OLD_DESTROYED, value)
            editor.commit()
        }

    var organizationApiKey: String
        get() = preferences.getString(ORGANIZATION_API_KEY, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_API_KEY, value)
            editor.commit()
        }

    var organizationApiSecret: String
        get() = preferences.getString(ORGANIZATION_API_SECRET, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_API_SECRET, value)
            editor.commit()
        }

    var organizationApiUrl: String
        get() {
            // A missing value reads as "".
            val url = preferences.getString(ORGANIZATION_API_URL, "") ?: ""

            // Removes a single trailing slash: "host/api/" becomes "host/api", while "host/api//"
            // becomes "host/api/". The stored value itself is left unchanged.
            return if (url.endsWith("/")) {
                url.dropLast(1)
            } else {
                url
            }
        }
        set(value) {
            editor.putString(ORGANIZATION_API_URL, value)
            editor.commit()
        }

    var organizationApiUrlTrain: String
        get() {
            // Same trailing-slash trimming as organizationApiUrl, applied to its own key.
            val url = preferences.getString(ORGANIZATION_API_URL_TRAIN, "") ?: ""

            return if (url.endsWith("/")) {
                url.dropLast(1)
            } else {
                url
            }
        }
        set(value) {
            editor.putString(ORGANIZATION_API_URL_TRAIN, value)
            editor.commit()
        }

    var organizationApiUrlProd: String
        get() {
            // Same trailing-slash trimming as organizationApiUrl, applied to its own key.
            val url = preferences.getString(ORGANIZATION_API_URL_PROD, "") ?: ""

            return if (url.endsWith("/")) {
                url.dropLast(1)
            } else {
                url
            }
        }
        set(value) {
            editor.putString(ORGANIZATION_API_URL_PROD, value)
            editor.commit()
        }

    var organizationId: Int
        get() = preferences.getInt(ORGANIZATION_ID, 0)
        set(value) {
            editor.putInt(ORGANIZATION_ID, value)
            editor.commit()
        }

    var organizationLoggedIn: Boolean
        @JvmName("organizationLoggedIn")
        get() = preferences.getBoolean(ORGANIZATION_IS_LOGGED_IN, false)
        set(value) {
            editor.putBoolean(ORGANIZATION_IS_LOGGED_IN, value)
            editor.commit()
        }

    var organizationName: String
        get() = preferences.getString(ORGANIZATION_NAME, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_NAME, value)
            editor.commit()
        }

    var organizationPassword: String
        get() = preferences.getString(ORGANIZATION_PASSWORD, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_PASSWORD, value)
            editor.commit()
        }

    var organizationPin: String
        get() = preferences.getString(ORGANIZATION_PIN, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_PIN, value)
            editor.commit()
        }

    var organizationUsername: String
        get() = preferences.getString(ORGANIZATION_USERNAME, "") ?: ""
        set(value) {
            editor.putString(ORGANIZATION_USERNAME, value)
            editor.commit()
        }

    var password: String
        get() = preferences.getString(PASSWORD, "") ?: ""
        set(value) {
            editor.putString(PASSWORD, value)
            editor.commit()
        }

    var sandboxMode: Boolean
        get() = preferences.getBoolean(SANDBOX_MODE, false)
        set(value) {
            editor.putBoolean(SANDBOX_MODE, value)
            editor.commit()
        }

    var shiftId: Int
        get() = preferences.getInt(SHIFT_ID, 0)
        set(value) {
            editor.putInt(SHIFT_ID, value)
            editor.commit()
        }

    var showAlerts: Boolean
        @JvmName("showAlerts")
        get() = preferences.getBoolean(SHOW_ALERTS, false)
        set(value) {
            editor.putBoolean(SHOW_ALERTS, value)
            editor.commit()
        }

    var showSaleComments: Boolean
        @JvmName("showSaleComments")
        get() = preferences.getBoolean(SHOW_SALE_COMMENTS, false)
        set(value) {
            editor.putBoolean(SHOW_SALE_COMMENTS, value)
            editor.commit()
        }

    var terminalName: String
        get() = preferences.getString(TERMINAL_NAME, "") ?: ""
        set(value) {
            editor.putString(TERMINAL_NAME, value)
            editor.commit()
        }

    var terminalNumber: Int
        get() = preferences.getInt(TERMINAL_NUMBER, 0)
        set(value) {
            editor.putInt(TERMINAL_NUMBER, value)
            editor.commit()
        }

    /**
     * An unset limit reads as Defaults.TICKET_LIMIT, the same value that clear() writes back.
     */
    var ticketLimit: Int
        get() = preferences.getInt(TICKET_LIMIT, Defaults.TICKET_LIMIT)
        set(value) {
            editor.putInt(TICKET_LIMIT, value)
            editor.commit()
        }

    var userLoggedIn: Boolean
        @JvmName("userLoggedIn")
        get() = preferences.getBoolean(USER_IS_LOGGED_IN, false)
        set(value) {
            editor.putBoolean(USER_IS_LOGGED_IN, value)
            editor.commit()
        }

    var username: String
        get() = preferences.getString(USERNAME, "") ?: ""
        set(value) {
            editor.putString(USERNAME, value)
            editor.commit()
        }

    companion object {
        /**
         * Names the keystore key that protects the file. A different alias selects a different
         * key, and values encrypted under the old key could then no longer be decrypted.
         */
        const val MASTER_KEY_ALIAS = "yourKeyAlias"
        const val KEY_SIZE = 256
        /**
         * These strings are the stored key names. Renaming one leaves any value saved under the
         * old name unreachable.
         */
        const val AUTO_DISMISS = "AutoDismiss"
        const val AUTO_LOGOUT = "AutoLogout"
        const val AUTO_PROCESS = "AutoProcess"
        const val ACCESS_TOKEN = "AccessToken"
        const val CHECK_OUT_MODE = "CheckOutMode"
        const val OLD_DESTROYED = "OldDestroyed"
        const val ORGANIZATION_API_KEY = "OrganizationApiKey"
        const val ORGANIZATION_API_SECRET = "OrganizationApiSecret"
        const val ORGANIZATION_API_URL = "OrganizationApiUrl"
        const val ORGANIZATION_API_URL_TRAIN = "OrganizationApiUrlTrain"
        const val ORGANIZATION_API_URL_PROD = "OrganizationApiUrlProd"
        const val ORGANIZATION_ID = "OrganizationId"
        const val ORGANIZATION_IS_LOGGED_IN = "OrganizationIsLoggedIn"
        const val ORGANIZATION_NAME = "OrganizationName"
        const val ORGANIZATION_PASSWORD = "OrganizationPassword"
        const val ORGANIZATION_PIN = "OrganizationPin"
        const val ORGANIZATION_USERNAME = "OrganizationUsername"
        const val PASSWORD = "Password"
        const val SANDBOX_MODE = "SandboxMode"
        const val SHIFT_ID = "ShiftId"
        const val SHOW_ALERTS = "ShowAlerts"
        const val SHOW_SALE_COMMENTS = "ShowSaleComments"
        const val TERMINAL_NAME = "TerminalName"
        const val TERMINAL_NUMBER = "TerminalNumber"
        const val TICKET_LIMIT = "TicketLimit"
        const val USER_IS_LOGGED_IN = "UserIsLoggedIn"
        const val USERNAME = "Username"
    }

    /**
     * Resets values by writing their defaults through the setters, so each one commits on its own
     * and the keys remain present afterwards. oldDestroyed and sandboxMode are not written and
     * keep their values.
     */
    fun clear() {
        autoDismiss = AutoDismissOptions.NEVER
        autoLogout = AutoLogoutOptions.NEVER
        autoProcess = false
        accessToken = ""
        checkOutMode = false
        organizationApiKey = ""
        organizationApiSecret = ""
        organizationApiUrl = ""
        organizationApiUrlTrain = ""
        organizationApiUrlProd = ""
        organizationId = 0
        organizationLoggedIn = false
        organizationName = ""
        organizationPassword = ""
        organizationPin = ""
        organizationUsername = ""
        password = ""
        shiftId = 0
        showAlerts = false
        showSaleComments = false
        terminalName = ""
        terminalNumber = 0
        ticketLimit = Defaults.TICKET_LIMIT
        userLoggedIn = false
        username = ""
    }

    /**
     * Runs its wipe at most once per installation, because the flag it sets lives in the encrypted
     * file and clear() never resets it.
     */
    fun destroyOld() {
        if (!oldDestroyed) {
            // Empties the default SharedPreferences file, which is separate from the encrypted
            // "Preferences" file.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .clear()
                .commit()

            // Set only after the wipe has committed, so later calls skip the wipe.
            oldDestroyed = true
        }
    }
}
