package com.example.websocketprinter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.websocketprinter.ui.theme.WebSocketPrinterTheme

@Composable
fun Greeting(messages: MutableList<String>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        for(message in messages) {
            Text(
                text = message,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    WebSocketPrinterTheme {
    }

}
