package com.peldalio.fuelbookcore

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.peldalio.fuelbook.activity.R

/** The Material theme of the Compose screens, in the app's primary colour. */
@Composable
fun ComposeSettingsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = lightColors(primary = colorResource(R.color.primary)), content = content)
}
