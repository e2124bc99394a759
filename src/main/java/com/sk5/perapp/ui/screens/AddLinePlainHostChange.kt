/*
 * Text-change callback for the plain host field that passes each new text and its state to
 * setHost.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.runtime.MutableState

internal class AddLinePlainHostChange(
    private val hostState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setHost(hostState, it)
    }
}
