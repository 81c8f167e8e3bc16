/*
 * Android entry activity: when created, it hands its whole content to the PairingOrPlayerScreen
 * composable, which decides what the display shows.
 */
package com.caltavia.tab.landscape

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.caltavia.tab.landscape.ui.PairingOrPlayerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PairingOrPlayerScreen() }
    }
}
