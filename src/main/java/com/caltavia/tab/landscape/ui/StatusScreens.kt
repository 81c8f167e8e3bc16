/*
 * Two full-screen Compose status views: a black screen with a spinner and an optional message, and
 * a blue error screen with a message and a Retry button.
 */
package com.caltavia.tab.landscape.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null message leaves only the centred spinner on black; the text appears 16 dp below it when
 * given.
 */
@Composable
fun LoadingScreen(message: String? = null) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        CircularProgressIndicator(color = Color.White)
        if (message != null) Text(message, color = Color.White, fontSize = 20.sp)
    }
}

/**
 * The screen keeps no state of its own. Pressing Retry only calls onRetry, so the caller must
 * change what is shown.
 */
@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0047FF)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
    ) {
        Text(message, color = Color.White, fontSize = 26.sp)
        Button(onClick = onRetry) { Text("Retry") }
    }
}
