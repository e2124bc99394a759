/*
 * A text button with a fixed label that calls onDone when tapped.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Private, so only code in this file can create it.
 */
private class BindAppScreenButton(private val onDone: () -> Unit) { @Composable operator fun invoke() = TextButton(onDone) { Text("完成") } }
