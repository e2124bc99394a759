/*
 * Full-width outlined field that shows host(hostState), sends edits through AddLineHostChange, and
 * shows AddLineHostPlaceholder while empty.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun AddLineHostField(hostState: MutableState<String>) {
    OutlinedTextField(
        value = host(hostState),
        onValueChange = remember { AddLineHostChange(hostState) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { AddLineHostPlaceholder() },
    )
}
