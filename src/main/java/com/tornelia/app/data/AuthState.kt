package com.tornelia.app.data

import com.tornelia.app.data.model.UserObj

/**
 * 会话登录态。Login state of the session.
 */
sealed class AuthState {
    /** 登录态确认中。Login state not yet known. */
    data object Loading : AuthState()

    /** 未登录。Not logged in. */
    data object LoggedOut : AuthState()

    /** 已登录，包含 `UserObj`。Logged in as [user]. */
    data class LoggedIn(val user: UserObj) : AuthState()
}
