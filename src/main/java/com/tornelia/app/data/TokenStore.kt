/*
 * Keeps a session token and a Gson-serialized UserObj in one Preferences DataStore and reads them
 * back with suspend calls. Each read takes the first snapshot of the data flow rather than
 * observing changes. save writes both keys together, saveUser replaces only the user JSON, and
 * clear empties the store.
 */
package com.tornelia.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.tornelia.app.data.model.UserObj
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name, so all access should go through
 * this property.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "tornelia_session")

class TokenStore(context: Context) {

    // Holding the application context keeps the store from holding onto an Activity.
    private val appContext = context.applicationContext
    private val gson = Gson()

    private val keyToken = stringPreferencesKey("token")
    private val keyUser  = stringPreferencesKey("user_json")

    // Returns null when no token has been saved or after clear.
    suspend fun getToken(): String? =
        appContext.sessionDataStore.data.map { it[keyToken] }.first()

    // Returns null when no user is stored or the stored JSON can't be parsed.
    suspend fun getUser(): UserObj? {
        val json = appContext.sessionDataStore.data.map { it[keyUser] }.first()
        if (json == null) return null

        return runCatching { gson.fromJson(json, UserObj::class.java) }.getOrNull()
    }

    suspend fun save(token: String, user: UserObj) {
        // One edit call applies both keys as one atomic transaction, so a reader never sees the
        // new token paired with the old user.
        appContext.sessionDataStore.edit { prefs ->
            prefs[keyToken] = token
            prefs[keyUser] = gson.toJson(user)
        }
    }

    suspend fun saveUser(user: UserObj) {
        appContext.sessionDataStore.edit { prefs ->
            prefs[keyUser] = gson.toJson(user)
        }
    }

    suspend fun clear() {
        appContext.sessionDataStore.edit { it.clear() }
    }
}
