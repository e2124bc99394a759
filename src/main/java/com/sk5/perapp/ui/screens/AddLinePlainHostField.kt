/*
 * Full-width outlined field with no placeholder that shows host(hostState) and sends edits through
 * AddLinePlainHostChange.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun AddLinePlainHostField(hostState: MutableState<String>) {
    OutlinedTextField(
        value = host(hostState),
        onValueChange = remember { AddLinePlainHostChange(hostState) },
        modifier = Modifier.fillMaxWidth(),
    )
}
