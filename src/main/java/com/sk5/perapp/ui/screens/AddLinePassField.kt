/*
 * Shows a full-width outlined text field for the password typed in when adding a line, with its
 * value kept in state the caller owns.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Reads and writes go through addLinePass and setAddLinePass rather than touching the state
 * directly.
 */
class AddLinePassField(private val pass: MutableState<String>) { @Composable operator fun invoke() = OutlinedTextField(addLinePass(pass), { setAddLinePass(pass, it) }, Modifier.fillMaxWidth()) }
