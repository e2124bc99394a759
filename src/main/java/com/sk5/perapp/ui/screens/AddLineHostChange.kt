/*
 * Text-change callback that passes each new host text, together with its state, to setHost.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.runtime.MutableState

internal class AddLineHostChange(
    private val hostState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setHost(hostState, it)
    }
}
