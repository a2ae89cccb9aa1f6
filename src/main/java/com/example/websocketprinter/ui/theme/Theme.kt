/*
 * Wraps the given content in MaterialTheme with its default colours, typography and shapes.
 */
package com.example.websocketprinter.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun WebSocketPrinterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
