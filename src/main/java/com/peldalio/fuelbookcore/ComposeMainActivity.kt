/*
 * Hosts the Compose UI: draws edge to edge under the system bars, then shows MainScreen inside
 * ComposeSettingsTheme.
 */
package com.peldalio.fuelbookcore

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat

class ComposeMainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false) // adjusts layout for transparent status/nav bars
        setContent {
            ComposeSettingsTheme {
                MainScreen()
            }
        }
    }
}
