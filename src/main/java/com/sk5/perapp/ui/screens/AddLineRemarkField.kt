/*
 * Shows a full-width outlined text field for the remark typed in when adding a line, with its
 * value kept in state the caller owns.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Reads and writes go through addLineRemark and setAddLineRemark rather than touching the state
 * directly.
 */
class AddLineRemarkField(private val remark: MutableState<String>) { @Composable operator fun invoke() = OutlinedTextField(addLineRemark(remark), { setAddLineRemark(remark, it) }, Modifier.fillMaxWidth()) }
