/*
 * Read-only selector for the proxy type. The text field shows typeState's current label, and
 * clicking it sets menuOpenState to true, which opens the DropdownMenu. Dismissing the menu sets
 * the flag back to false. AddLineTypeMenuItems receives both states.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sk5.perapp.data.model.ProxyType

@Composable
internal fun AddLineTypeField(
    typeState: MutableState<ProxyType>,
    menuOpenState: MutableState<Boolean>,
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        OutlinedTextField(
            value = typeState.value.label,
            onValueChange = AddLineTypeNoop,
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember { { menuOpenState.value = true } }),
            trailingIcon = { AddLineTypeTrailingIcon(menuOpenState) },
        )
        // The menu's visibility follows menuOpenState, and a tap outside it or a back press clears
        // the flag through onDismissRequest.
        DropdownMenu(
            expanded = menuOpenState.value,
            onDismissRequest = remember { { menuOpenState.value = false } },
        ) {
            AddLineTypeMenuItems(typeState, menuOpenState)
        }
    }
}
