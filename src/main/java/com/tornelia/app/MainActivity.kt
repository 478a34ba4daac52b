/*
 * Hosts the Compose UI: when the activity is created, it replaces its content with the TorneLiaApp
 * composable from the ui package.
 */
package com.tornelia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.tornelia.app.ui.TorneLiaApp

/**
 * Single-activity host for the Compose UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base call comes first so the activity's restored state is in place before content is
        // set.
        super.onCreate(savedInstanceState)
        setContent {
            TorneLiaApp()
        }
    }
}
