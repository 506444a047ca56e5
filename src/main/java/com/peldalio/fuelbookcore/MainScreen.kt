package com.peldalio.fuelbookcore

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldalio.fuelbook.activity.R

/** The Compose main screen: the app's name on the theme's surface. */
@Composable
fun MainScreen() {
    Surface(modifier = Modifier.fillMaxSize()) {
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.h5, modifier = Modifier.padding(24.dp))
    }
}
