/*
 * Text-change callback that passes each new user text, together with its state, to setUser.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.runtime.MutableState

internal class AddLineUserChange(
    private val userState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setUser(userState, it)
    }
}
