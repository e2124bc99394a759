/*
 * Runs MainActivity under Robolectric and drives its Compose screens by their visible text:
 * adding, importing and deleting lines, binding an app, and starting and stopping the VPN.
 * Assertions check both what the screens show and the shared AppStoreRepository state, and the VPN
 * tests read the established VpnService configuration.
 */
package com.sk5.perapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.android.internal.net.VpnConfig
import com.sk5.perapp.data.AppStoreRepository
import com.sk5.perapp.host.PhoneSystem
import com.sk5.perapp.host.installApp
import com.sk5.perapp.host.ShadowVpnServiceBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** One test a job, driven through MainActivity's screens as a person would. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var activity: MainActivity
    private lateinit var system: PhoneSystem

    @Before
    fun setUp() {
        // An unconfined Main dispatcher runs coroutines at once on the calling thread, so state
        // changes land before the next assertion.
        Dispatchers.setMain(Dispatchers.Unconfined)
        // setup() drives the activity through create, start and resume, so onCreate has already
        // built the view model.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        system = PhoneSystem(activity)
        compose.setContent { activity.content!!() }
    }

    /**
     * Only host and port are typed; the type keeps the form's default, which the tests expect to
     * show as SOCKS5.
     */
    private fun addLine(host: String) {
        compose.onNodeWithText("新增线路").performClick()
        compose.onNodeWithText("服务器IP/域名").performTextInput(host)
        compose.onNodeWithText("代理端口").performTextInput("1080")
        compose.onNodeWithText("添加").performClick()
    }

    private fun bindApp() {
        installApp("com.example.browser", "Browser")
        installApp("com.example.chat", "Chat")
        addLine("10.1.1.1")
        compose.onNodeWithContentDescription("绑定 App").performClick()
        // Clicks the clickable node that contains the line's text, then index 1 picks the second
        // node showing the same text.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("SOCKS5 · 10.1.1.1:1080"))).performClick()
        compose.onAllNodesWithText("SOCKS5 · 10.1.1.1:1080")[1].performClick()
        compose.onNodeWithText("搜索 App 名或包名").performTextInput("brow")
        // Typing "brow" must filter Chat out of the list.
        compose.onNodeWithText("Chat").assertDoesNotExist()
        compose.onNodeWithText("Browser").performClick()
    }

    @Test
    fun opensOnHome() {
        assertTrue(RuntimeEnvironment.getApplication() is PerAppApp)
        compose.onNodeWithText("单 App 单代理").assertExists()
        compose.onNodeWithText("未运行").assertExists()
    }

    @Test
    fun addsLineThroughForm() {
        addLine("1.2.3.4")
        compose.onNodeWithText("SOCKS5 · 1.2.3.4:1080").assertExists()
        // Both the line's full caption and its bare host:port are expected on screen.
        compose.onNodeWithText("1.2.3.4:1080").assertExists()
    }

    @Test
    fun importsTwoLines() {
        compose.onNodeWithText("新增线路").performClick()
        compose.onNodeWithText("批量添加").performClick()
        // One line of each batch form: the comma line parses as type, host, port, user and pass,
        // and the colon line ends with its type, http, which is shown as HTTP.
        compose.onNodeWithText("ip:port:user:pass:http", substring = true)
            .performTextInput("socks5,1.1.1.1,1080,u,p\n2.2.2.2:8080:u:p:http")
        compose.onNodeWithText("批量导入").performClick()
        compose.onNodeWithText("SOCKS5 · 1.1.1.1:1080").assertExists()
        compose.onNodeWithText("HTTP · 2.2.2.2:8080").assertExists()
    }

    @Test
    fun deletesLine() {
        addLine("1.2.3.4")
        // Clicking the clickable sibling of the line's caption is expected to delete the line.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("SOCKS5 · 1.2.3.4:1080"))).performClick()
        compose.onNodeWithText("SOCKS5 · 1.2.3.4:1080").assertDoesNotExist()
        assertTrue(AppStoreRepository.store.value.lines.isEmpty())
    }

    @Test
    fun bindsAppToLine() {
        bindApp()
        compose.onNodeWithText("目标 App：Browser").assertExists()
        compose.onNodeWithText("当前线路：SOCKS5 · 10.1.1.1:1080").assertExists()
    }

    @Test
    fun startsAfterConsent() {
        bindApp()
        compose.onNodeWithText("开启").performClick()
        // A pending activity started for a result shows that the consent Intent was launched.
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult())
        system.step()
        compose.onNodeWithText("运行中").assertExists()
        // Reads the builder's private VpnConfig by reflection to see which apps the TUN admits;
        // only the bound package may appear.
        val config = ReflectionHelpers.getField<VpnConfig>(ShadowVpnServiceBuilder.established, "mConfig")
        assertEquals(listOf("com.example.browser"), config.allowedApplications)
        // Stopping at the end keeps the service from outliving the test.
        compose.onNodeWithText("关闭").performClick()
        system.step()
    }

    @Test
    fun stops() {
        bindApp()
        compose.onNodeWithText("开启").performClick()
        system.step()
        compose.onNodeWithText("关闭").performClick()
        system.step()
        compose.onNodeWithText("未运行").assertExists()
        // Stopping must also write vpnRunning false into the store.
        assertTrue(!AppStoreRepository.store.value.vpnRunning)
    }
}
