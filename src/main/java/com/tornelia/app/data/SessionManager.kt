/*
 * Holds the app-wide sign-in state as a StateFlow that starts at Loading and moves to LoggedIn or
 * LoggedOut. init must run first: it reads the stored token, passes it to ApiClient and asks the
 * server for the current user. If that request fails with anything other than 401, it falls back
 * to the cached user. Login, user updates and logout change the flow at once and save to
 * TokenStore in a background coroutine.
 */
package com.tornelia.app.data

import android.content.Context
import com.tornelia.app.data.model.UserObj
import com.tornelia.app.data.remote.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

object SessionManager {

    /**
     * SupervisorJob stops one failed save from cancelling the other launches, and Main.immediate
     * applies state changes without a dispatch hop when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set only by init, so calling onLogin or logout earlier throws when the store is read.
     */
    private lateinit var store: TokenStore

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun init(context: Context) {
        store = TokenStore(context)
        scope.launch {
            val token = store.getToken()
            if (token.isNullOrBlank()) {
                _state.value = AuthState.LoggedOut
                return@launch
            }
            ApiClient.setToken(token)
            try {
                val freshUser = ApiClient.api.me()
                store.saveUser(freshUser)
                _state.value = AuthState.LoggedIn(freshUser)
            } catch (e: HttpException) {
                // A 401 means the server rejected the stored token, so the session is cleared; any
                // other HTTP error is treated like being offline.
                if (e.code() == 401) forceLogout() else offlineFallback()
            } catch (_: Exception) {
                offlineFallback()
            }
        }
    }

    private suspend fun offlineFallback() {
        val cached = store.getUser()
        // With no cached user there is nothing to show, so the session ends.
        if (cached != null) _state.value = AuthState.LoggedIn(cached)
        else forceLogout()
    }

    fun onLogin(token: String, user: UserObj) {
        ApiClient.setToken(token)
        _state.value = AuthState.LoggedIn(user)
        scope.launch { store.save(token, user) }
    }

    fun updateUser(user: UserObj) {
        val current = _state.value
        // Does nothing unless logged in, so an update can never sign a user back in.
        if (current is AuthState.LoggedIn) {
            _state.value = AuthState.LoggedIn(user)
            scope.launch { store.saveUser(user) }
        }
    }

    fun logout() = forceLogout()

    fun onUnauthorized() {
        // Does nothing while Loading or LoggedOut, so repeated calls after a logout have no
        // effect.
        if (_state.value is AuthState.LoggedIn) forceLogout()
    }

    private fun forceLogout() {
        ApiClient.setToken(null)
        _state.value = AuthState.LoggedOut
        scope.launch { store.clear() }
    }
}
