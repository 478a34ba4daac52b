package com.tornelia.app

import android.app.Application
import com.tornelia.app.data.SessionManager

/**
 * Application entry. Initializes the session manager on startup.
 */
class TorneLiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so the session manager is initialized before the UI
        // starts.
        SessionManager.init(this)
    }
}
