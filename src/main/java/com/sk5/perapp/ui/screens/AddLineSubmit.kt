/*
 * Submits the add-line form: it builds a ProxyLine from six field states, passes it to the view
 * model, then signals completion.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.runtime.MutableState
import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import com.sk5.perapp.ui.MainViewModel

/**
 * onDone runs only after vm.addLine returns, so a caller that closes the screen in onDone does so
 * after the line has been handed over.
 */
class AddLineSubmit(private val vm: MainViewModel, private val onDone: () -> Unit, private val type: MutableState<ProxyType>, private val host: MutableState<String>, private val port: MutableState<String>, private val user: MutableState<String>, private val pass: MutableState<String>, private val remark: MutableState<String>) { operator fun invoke() { vm.addLine(createProxyLine(type, host, port, user, pass, remark)); onDone() } }
