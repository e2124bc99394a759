/*
 * Checks MainViewModel under Robolectric: batch import, host validation, one binding per app, the
 * consent step before the VPN starts, the installed-app list, and that a second view model loads
 * what the first saved. Each test gets a new instance of this class, so a fresh view model, and
 * reads results from the values of its store, apps and message.
 */
package com.sk5.perapp.ui

import com.sk5.perapp.data.model.InstalledApp
import com.sk5.perapp.data.model.ProxyType
import com.sk5.perapp.host.installApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = MainViewModel(app)

    private fun addLine() = vm.addLine(ProxyType.SOCKS5, "1.2.3.4", 1080, "", "", "")

    @Test
    fun importsBothBatchFormatsAndSkipsBadLines() {
        // Five lines: comma form with credentials, an empty line, host:port:type form, text that
        // is no line, and port 0; only the first and third import, so the count is 2.
        val text = "socks5,1.1.1.1,1080,u,p\n\n2.2.2.2:8080:http\nnot a line\nhttp,3.3.3.3,0"
        assertEquals(2, vm.importBatchLines(text))
        assertEquals(
            listOf("Socks5|1.1.1.1|1080|u|p", "HTTP|2.2.2.2|8080||"),
            vm.store.value.lines.map { "${it.type}|${it.host}|${it.port}|${it.username}|${it.password}" },
        )
        assertEquals("已导入 2 条线路", vm.message.value)
        // A host with no port imports nothing and gives a different message.
        assertEquals(0, vm.importBatchLines("1.1.1.1"))
        assertEquals("未导入任何线路", vm.message.value)
    }

    @Test
    fun emptyHostIsRefusedWithItsMessage() {
        assertFalse(vm.addLine(ProxyType.HTTP, "", 8080, "", "", ""))
        assertEquals("请填写 IP/域名", vm.message.value)
        assertTrue(vm.store.value.lines.isEmpty())
    }

    @Test
    fun bindingNeedsALineAndKeepsOneBindingPerApp() {
        var hinted = false
        // With no line chosen the hint callback runs and nothing is bound.
        vm.bindApp(InstalledApp("com.example.a", "A", false), null) { hinted = true }
        assertTrue(hinted)
        assertEquals("请先添加并选择线路", vm.message.value)
        assertTrue(vm.store.value.bindings.isEmpty())

        vm.bindApp("com.example.a", "A", "line1")
        // Binding the same package again replaces its line, leaving a single binding.
        vm.bindApp("com.example.a", "A", "line2")
        assertEquals(listOf("line2"), vm.store.value.bindings.map { it.lineId })
        assertEquals("line2", vm.store.value.activeBinding()?.lineId)
    }

    @Test
    fun startNeedsABoundLineThenConsent() {
        var asked = false
        // Without a binding the consent callback is not invoked.
        vm.startVpnIfPossible { asked = true }
        assertFalse(asked)
        assertEquals("请先绑定 App 和线路", vm.message.value)

        addLine()
        vm.bindApp("com.example.a", "A", vm.store.value.lines.single().id)
        vm.startVpnIfPossible { asked = true }
        assertTrue(asked)
        // Asking for consent starts no service yet.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun listsUserAppsByLabelAndSystemAppsOnlyWhenAsked() {
        installApp("com.example.z", "Zed")
        installApp("com.example.a", "Abc")
        installApp("com.example.s", "Settings", system = true)
        vm.refreshApps(false)
        // User apps come sorted by label; the filter keeps only the packages installed here.
        assertEquals(listOf("Abc", "Zed"), vm.apps.value.filter { it.packageName.startsWith("com.example") }.map { it.label })
        vm.refreshApps(true)
        assertTrue(vm.apps.value.any { it.packageName == "com.example.s" && it.isSystem })
    }

    @Test
    fun newViewModelReadsWhatTheOldOneSaved() {
        addLine()
        vm.bindApp("com.example.a", "A", vm.store.value.lines.single().id)
        // A new view model on the same application must load the line and binding saved by the
        // first.
        val restored = MainViewModel(app).store.value
        assertEquals("1.2.3.4", restored.lines.single().host)
        assertEquals("com.example.a", restored.activeBinding()?.packageName)
    }
}
