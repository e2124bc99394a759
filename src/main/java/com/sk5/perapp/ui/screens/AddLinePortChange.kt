/*
 * Callback that keeps only the digits of edited port text for setPort.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.runtime.MutableState

internal class AddLinePortChange(
    private val portState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // isDigit also accepts Unicode digits, so "8a0" becomes "80" and letters alone become
        // empty.
        val filtered = it.filter { c -> c.isDigit() }
        setPort(portState, filtered)
    }
}
