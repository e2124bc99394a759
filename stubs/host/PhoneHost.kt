// Stand-in for the phone: Robolectric is the Android host, and this does the system's part. It is
// compiled with the tests and started by the README's start command (surefire's default includes
// leave it out): it installs a few apps, launches MainActivity and shows its content in a
// phone-sized Compose Desktop window until the window is closed.
package com.sk5.perapp.host

import android.app.Activity
import android.app.Service
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import com.sk5.perapp.MainActivity
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * What Android's system does for the app: answers the VPN consent as a user who taps OK, creates
 * and starts the services that the app starts, and destroys those that stop themselves.
 */
class PhoneSystem(private val activity: Activity) {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivityForResult?.let {
            // Always grants consent, where Android shows a dialog the user may refuse.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
            // A service is destroyed only after it stops itself; Android would also destroy it on
            // stopService().
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)!!.destroy()
        }
    }
}

/** Installs an app on the device; its label is the one the app list shows. */
fun installApp(packageName: String, label: String, system: Boolean = false) {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
    })
}

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun run() {
        // RobolectricTestRunner sets it true; the window needs a display.
        System.setProperty("java.awt.headless", "false")
        Dispatchers.setMain(Dispatchers.Unconfined)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val system = PhoneSystem(activity)
        installApp("com.example.browser", "Browser")
        installApp("com.example.chat", "Chat")
        installApp("com.example.settings", "Settings", system = true)

        val closed = CountDownLatch(1)
        SwingUtilities.invokeAndWait {
            ComposeWindow().apply {
                title = "单 App 单代理"
                defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                setSize(420, 860)
                setContent { activity.content!!() }
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent) = closed.countDown()
                })
                isVisible = true
            }
        }
        while (closed.count > 0) {
            system.step()
            Thread.sleep(20)
        }
    }
}
