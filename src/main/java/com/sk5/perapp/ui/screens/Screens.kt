/*
 * Jetpack Compose UI for binding a single app to a single proxy line, built as a NavHost with the
 * routes home, addLine and bindApp, all driven by one shared MainViewModel. Every screen reads the
 * view model's state flows through collectAsState and changes data only by calling view-model
 * methods, so the screens hold no persistent data of their own. AppNav owns the navigation
 * controller and a snackbar that shows and then clears the view model's message. HomeScreen
 * derives the active binding and its line to show status, start or stop the VPN and delete lines.
 * AddLineScreen takes single or batch input and pops back only when the view model reports
 * success, and BindAppScreen filters the app list and binds the tapped app to the chosen line.
 */
package com.sk5.perapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import com.sk5.perapp.ui.MainViewModel

/**
 * Root composable. It creates the navigation controller and one snackbar host that stays in place
 * across all three routes, so a message raised while on any screen is shown.
 * onRequestVpnPermission is passed down untouched to HomeScreen, which hands it to the view model.
 */
@Composable
fun AppNav(vm: MainViewModel, onRequestVpnPermission: () -> Unit) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val msg by vm.message.collectAsState()

    // Keyed on the message value, so a new non-null message restarts the effect. showSnackbar
    // suspends until the snackbar is dismissed or times out, and clearMessage runs only after
    // that. A message that changes in the meantime cancels the running effect before clearMessage
    // is reached, and the new message is shown instead.
    LaunchedEffect(msg) {
        msg?.let {
            snackbar.showSnackbar(it)
            vm.clearMessage()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        NavHost(
            navController = nav,
            startDestination = "home",
            modifier = Modifier.padding(innerPadding),
        ) {
            // home is the start destination. The other two routes get a callback that pops the
            // back stack, so those screens return here without knowing any route names.
            composable("home") { HomeScreen(vm, nav, onRequestVpnPermission) }
            composable("addLine") { AddLineScreen(vm) { nav.popBackStack() } }
            composable("bindApp") { BindAppScreen(vm) { nav.popBackStack() } }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: MainViewModel, nav: NavHostController, onRequestVpnPermission: () -> Unit) {
    val store by vm.store.collectAsState()
    // The active line is looked up by the binding's lineId. With no binding, the id is compared
    // against null, so no line matches and every card renders unselected.
    val binding = store.activeBinding()
    val activeLine = store.lines.firstOrNull { it.id == binding?.lineId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("单 App 单代理") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { nav.navigate("bindApp") },
                containerColor = MaterialTheme.colorScheme.primary,
            ) {
                Icon(Icons.Default.Apps, contentDescription = "绑定 App", tint = Color.White)
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
        ) {
            // lineName is null when there is no binding or its lineId matches no stored line, and
            // the card then shows its placeholder text.
            StatusCard(
                running = store.vpnRunning,
                appLabel = binding?.appLabel,
                lineName = activeLine?.displayName(),
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Starting is delegated entirely to the view model together with the permission
                // callback. Whether the permission request is triggered is decided there, not on
                // this screen.
                Button(
                    onClick = {
                        vm.startVpnIfPossible(onRequestVpnPermission)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                ) { Text("开启") }
                Button(
                    onClick = { vm.stopVpn() },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                ) { Text("关闭") }
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { nav.navigate("addLine") }) {
                Icon(Icons.Default.AddCircle, null, tint = MaterialTheme.colorScheme.primary)
                Text("新增线路")
            }
            Spacer(Modifier.height(8.dp))
            Text("线路列表", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // The 88dp bottom padding lets the last card scroll up past the floating action button
            // instead of staying hidden beneath it.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 88.dp),
            ) {
                // Cards are keyed by line id so Compose keeps each card's state attached to the
                // right line when one is deleted. Compose rejects duplicate keys, so ids must be
                // unique within store.lines.
                items(store.lines, key = { it.id }) { line ->
                    LineCard(
                        line = line,
                        selected = line.id == binding?.lineId,
                        onDelete = { vm.deleteLine(line.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusCard(running: Boolean, appLabel: String?, lineName: String?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (running) Color(0xFFE8F5E9) else Color.White,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                if (running) "运行中" else "未运行",
                color = if (running) Color(0xFF2E7D32) else Color.Gray,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text("目标 App：${appLabel ?: "未选择"}")
            Text("当前线路：${lineName ?: "未选择"}")
            Text(
                "说明：同一时间仅一个 App 走所选代理 IP，其它 App 走系统网络。",
                modifier = Modifier.padding(top = 6.dp),
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun LineCard(line: ProxyLine, selected: Boolean, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
                else Modifier
            ),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(line.displayName(), fontWeight = FontWeight.Medium)
                val addr = when (line.proxyType) {
                    ProxyType.LOCAL_NETWORK -> "直连本机网络"
                    ProxyType.API -> "Api 动态拉取"
                    else -> "${line.host}:${line.port}"
                }
                Text(addr, color = Color.Gray, fontSize = 13.sp)
                // Shows the line's own type string, as distinct from the ProxyType used above to
                // pick the address text.
                Text(line.type, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, null, tint = Color(0xFF757575))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddLineScreen(vm: MainViewModel, onDone: () -> Unit) {
    // true shows the single-entry form, false the batch text area. Switching tabs keeps the
    // contents of both.
    var tabSingle by remember { mutableStateOf(true) }
    // SOCKS5 is preselected. Changing the type later keeps host, port, user and pass as typed, and
    // the API branch reuses host for its URL.
    var type by remember { mutableStateOf(ProxyType.SOCKS5) }
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var batch by remember { mutableStateOf("") }
    var typeMenu by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加代理") },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TabChip("单条添加", tabSingle, Modifier.weight(1f)) { tabSingle = true }
                Spacer(Modifier.width(8.dp))
                TabChip("批量添加", !tabSingle, Modifier.weight(1f)) { tabSingle = false }
            }
            Spacer(Modifier.height(16.dp))

            if (tabSingle) {
                FieldRow("线路类型") {
                    // The field is read-only with an empty change handler, so the type can change
                    // only through a menu item. menuAnchor ties the menu's position and open/close
                    // toggling to this field.
                    ExposedDropdownMenuBox(
                        expanded = typeMenu,
                        onExpandedChange = { typeMenu = it },
                    ) {
                        OutlinedTextField(
                            value = type.label,
                            onValueChange = {},
                            readOnly = true,
                            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                        )
                        ExposedDropdownMenu(
                            expanded = typeMenu,
                            onDismissRequest = { typeMenu = false },
                        ) {
                            // One item per ProxyType constant in declaration order. Picking one
                            // sets the type and closes the menu.
                            ProxyType.entries.forEach { t ->
                                DropdownMenuItem(
                                    text = { Text(t.label) },
                                    onClick = {
                                        type = t
                                        typeMenu = false
                                    },
                                )
                            }
                        }
                    }
                }
                // The type decides which inputs are shown: none for LOCAL_NETWORK, only a URL for
                // API, and host, port, account and password for every other type.
                when (type) {
                    ProxyType.LOCAL_NETWORK -> {
                        Text(
                            "LocalNetwork：目标 App 走设备当前网络，不经外部代理。",
                            color = Color.Gray,
                            fontSize = 13.sp,
                        )
                    }
                    // The API URL is stored in the same host variable that the else branch edits.
                    ProxyType.API -> {
                        FieldRow("Api 地址") {
                            OutlinedTextField(
                                value = host,
                                onValueChange = { host = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("https://api.example.com/getIp") },
                            )
                        }
                    }
                    else -> {
                        // Host, port, user and pass are used only by this branch. They are still
                        // passed to addLine for the other types, holding whatever was typed before
                        // the type was switched.
                        FieldRow("IP/域名") {
                            OutlinedTextField(
                                value = host,
                                onValueChange = { host = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("服务器IP/域名") },
                            )
                        }
                        FieldRow("线路端口") {
                            OutlinedTextField(
                                value = port,
                                onValueChange = { port = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("代理端口") },
                            )
                        }
                        FieldRow("线路账号") {
                            OutlinedTextField(
                                value = user,
                                onValueChange = { user = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("代理账号") },
                            )
                        }
                        FieldRow("线路密码") {
                            OutlinedTextField(
                                value = pass,
                                onValueChange = { pass = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("代理密码") },
                            )
                        }
                    }
                }
                FieldRow("备注") {
                    OutlinedTextField(
                        value = remark,
                        onValueChange = { remark = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("可选备注") },
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Port is entered as free text. toIntOrNull turns "8080" into 8080, while "",
                // "80a" or a value too large for Int all become 0. Validation happens in addLine,
                // and the screen closes only when it returns true, so rejected input stays on the
                // form.
                Button(
                    onClick = {
                        val port = port.toIntOrNull() ?: 0
                        val ok = vm.addLine(type, host, port, user, pass, remark)
                        if (ok) onDone()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("添加") }
            } else {
                // Helper text lists the two per-line formats the batch importer accepts. Parsing
                // happens in importBatchLines.
                Text(
                    "每行一条，支持：\ntype,host,port,user,pass\n或 host:port:user:pass:type",
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = batch,
                    onValueChange = { batch = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    placeholder = { Text("socks5,127.0.0.1,1080,user,pass\nip:port:user:pass:http") },
                )
                Spacer(Modifier.height(16.dp))
                // importBatchLines returns how many lines were added. The screen closes only when
                // that count is above zero, so the text stays in place when nothing was imported.
                Button(
                    onClick = {
                        val n = vm.importBatchLines(batch)
                        if (n > 0) onDone()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("批量导入") }
            }
        }
    }
}

@Composable
private fun TabChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .background(
                if (selected) MaterialTheme.colorScheme.primary else Color(0xFFE8EEF7),
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Color.White else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun FieldRow(label: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(bottom = 10.dp)) {
        Text(label, modifier = Modifier.padding(bottom = 4.dp), color = Color(0xFFE91E63), fontWeight = FontWeight.Medium)
        content()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BindAppScreen(vm: MainViewModel, onDone: () -> Unit) {
    val store by vm.store.collectAsState()
    val apps by vm.apps.collectAsState()
    var query by remember { mutableStateOf("") }
    // Remembered once, from the lines present at first composition. If the list is empty then, the
    // value stays null until a line is picked from the menu, even if lines appear later.
    var selectedLineId by remember { mutableStateOf(store.lines.firstOrNull()?.id) }

    // Keyed on Unit, so refreshApps(false) runs once each time this destination enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refreshApps(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("绑定 App（锁定一个）") },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                ),
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).padding(16.dp).fillMaxSize()) {
            Text("选择线路", fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            var lineMenu by remember { mutableStateOf(false) }
            val selectedLine = store.lines.firstOrNull { it.id == selectedLineId }
            Box {
                // The field is read-only and ignores edits. The menu opens only from its trailing
                // icon button, and the field falls back to a prompt when no line is selected.
                OutlinedTextField(
                    value = selectedLine?.displayName() ?: "请先添加线路",
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        IconButton(onClick = { lineMenu = true }) { Icon(Icons.Default.ArrowDropDown, null) }
                    },
                )
                // Lists every stored line. Choosing one only updates the local selection; nothing
                // is bound until an app card is tapped.
                DropdownMenu(expanded = lineMenu, onDismissRequest = { lineMenu = false }) {
                    store.lines.forEach { line ->
                        DropdownMenuItem(
                            text = { Text(line.displayName()) },
                            onClick = {
                                selectedLineId = line.id
                                lineMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索 App 名或包名") },
            )
            Spacer(Modifier.height(8.dp))
            // A blank query keeps every app. Otherwise the query is matched case-insensitively as
            // a substring of the label or the package name, so "ma" matches an app labelled
            // "Mail".
            val filtered = apps.filter {
                query.isBlank() ||
                    it.label.contains(query, ignoreCase = true) ||
                    it.packageName.contains(query, ignoreCase = true)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by package name, which must be unique in the filtered list. For each row,
                // isCurrent compares the row with the active binding's package and switches on the
                // green tint and the "current" badge.
                items(filtered, key = { it.packageName }) { app ->
                    val isCurrent = store.activeBinding()?.packageName == app.packageName
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The chosen line id is passed as is, null included, and the hint
                                // callback passed here does nothing. Whatever bindApp does with a
                                // null id is left to the view model.
                                vm.bindApp(
                                    app,
                                    selectedLineId,
                                    onNeedLineHint = {},
                                )
                                // The screen closes only when a line was selected. With no line it
                                // stays open after bindApp has run.
                                if (selectedLineId != null) onDone()
                            },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isCurrent) Color(0xFFE8F5E9) else Color.White,
                        ),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(app.label, fontWeight = FontWeight.Medium)
                                Text(app.packageName, fontSize = 12.sp, color = Color.Gray)
                            }
                            if (isCurrent) Text("当前", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
