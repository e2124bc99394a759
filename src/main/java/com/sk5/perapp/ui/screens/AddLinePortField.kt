/*
 * Full-width outlined field bound to port(portState) whose edits pass through AddLinePortChange,
 * so setPort only ever receives digits.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun AddLinePortField(portState: MutableState<String>) {
    OutlinedTextField(
        value = port(portState),
        onValueChange = remember { AddLinePortChange(portState) },
        modifier = Modifier.fillMaxWidth(),
    )
}
