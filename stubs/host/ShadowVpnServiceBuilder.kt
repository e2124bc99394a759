// Stand-in for the TUN device: a Robolectric shadow of android.net.VpnService.Builder, which on a
// phone hands the VPN's configuration to the system. Registered for every run in
// robolectric.properties. What was set stays readable from the builder's own fields (mConfig,
// mAddresses, mRoutes).
package com.sk5.perapp.host

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** Refuses a package that isn't installed, as the system does. */
    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    /** A FIFO opened for reading and writing: a read blocks until a packet comes, like a TUN. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val fifo = File(Files.createTempDirectory("tun").toFile(), "tun0")
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        established = builder
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder whose establish() ran last. */
        @Volatile
        var established: VpnService.Builder? = null
    }
}
