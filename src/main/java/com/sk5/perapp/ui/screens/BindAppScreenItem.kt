/*
 * Draws one entry of the app list as a white clickable card with the app's label, its package name
 * and, when one exists, the line it is bound to. Tapping the card binds the app to the line whose
 * id is in selectedLineIdState, using vm.bindApp, and then runs onDone. Bindings and lines are
 * read from storeState on each composition, so the bound label follows store changes. Each call
 * fetches its app by index, so the index must lie within items.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sk5.perapp.data.model.AppStore
import com.sk5.perapp.data.model.InstalledApp
import com.sk5.perapp.ui.MainViewModel

class BindAppScreenItem(
    private val items: List<InstalledApp>,
    private val storeState: State<AppStore>,
    private val vm: MainViewModel,
    private val onDone: () -> Unit,
    private val selectedLineIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // The first binding whose package name matches decides the label; null means the app is
        // unbound and no label is drawn.
        val bound = storeState.value.bindings.find { it.packageName == app.packageName }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Binds the tapped app to the currently selected line
                    val lineId = selectedLineIdState.value
                    // With no line selected a tap does nothing, and onDone runs only after a bind
                    // request.
                    if (lineId != null) {
                        vm.bindApp(app.packageName, app.label, lineId)
                        onDone()
                    }
                },
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all the width left over, which keeps the icon at
                // the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(app.label, fontWeight = FontWeight.Medium)
                    Text(app.packageName, color = Color.Gray, fontSize = 12.sp)
                    if (bound != null) {
                        // Shows the bound line's display name, or the raw line id when no stored
                        // line has that id.
                        Text(
                            "已绑定：" + (storeState.value.lines.find { ln -> ln.id == bound.lineId }?.displayName() ?: bound.lineId),
                            color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                        )
                    }
                }
                Icon(Icons.Default.Link, null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
