/*
 * Shows a full-width outlined text field for the user name typed in when adding a line, with its
 * value kept in state the caller owns.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Edits go through an AddLineUserChange built on the same state, not an inline lambda as in the
 * pass and remark fields.
 */
class AddLineUserField(private val user: MutableState<String>) { @Composable operator fun invoke() = OutlinedTextField(addLineUser(user), AddLineUserChange(user), Modifier.fillMaxWidth()) }
