@file:JvmName("TokenStoreKt")

package com.tornelia.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * One shared DataStore per process; two instances on one file fail.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "tornelia_session")
