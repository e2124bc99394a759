/*
 * Holds the add-line form's plain helpers and small composable pieces. Each field helper reads or
 * writes one MutableState<String> owned by the form. createProxyLine turns the six form states
 * into a ProxyLine without validating it, and the type dropdown's pieces show an arrow icon and
 * one menu item per ProxyType.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType

// Reads and writes of the add-line form's fields, shared by its field and submit pieces.

internal fun host(hostState: MutableState<String>): String = hostState.value

internal fun setHost(hostState: MutableState<String>, value: String) {
    hostState.value = value
}

internal fun port(portState: MutableState<String>): String = portState.value

internal fun setPort(portState: MutableState<String>, value: String) {
    portState.value = value
}

internal fun addLineUser(user: MutableState<String>): String = user.value

internal fun setUser(userState: MutableState<String>, value: String) {
    userState.value = value
}

internal fun addLinePass(pass: MutableState<String>): String = pass.value

internal fun setAddLinePass(pass: MutableState<String>, value: String) {
    pass.value = value
}

internal fun addLineRemark(remark: MutableState<String>): String = remark.value

internal fun setAddLineRemark(remark: MutableState<String>, value: String) {
    remark.value = value
}

/** A blank port gives 0, which validate() then reports. */
internal fun createProxyLine(
    type: MutableState<ProxyType>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    remark: MutableState<String>,
): ProxyLine = ProxyLine(
    type = type.value.label,
    host = host.value,
    port = port.value.toIntOrNull() ?: 0,
    username = user.value,
    password = pass.value,
    remark = remark.value,
)

@Composable
internal fun AddLineHostPlaceholder() {
    // The add-line test finds the host field by this exact text.
    Text("服务器IP/域名")
}

/**
 * Ignores whatever string it is given.
 */
internal val AddLineTypeNoop: (String) -> Unit = {}

@Composable
internal fun AddLineTypeTrailingIcon(menuOpenState: MutableState<Boolean>) {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(Icons.Default.ArrowDropDown, null)
}

/**
 * A choice sets the type and closes the menu in the same click, so the menu does not stay open
 * after a selection.
 */
@Composable
internal fun AddLineTypeMenuItems(typeState: MutableState<ProxyType>, menuOpenState: MutableState<Boolean>) {
    // Items appear in ProxyType's declaration order.
    ProxyType.entries.forEach { t ->
        DropdownMenuItem(
            text = { Text(t.label) },
            onClick = {
                typeState.value = t
                menuOpenState.value = false
            },
        )
    }
}
