package com.sk5.perapp.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sk5.perapp.data.AppStoreRepository
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress

/**
 * Routes only the bound app through the TUN, where TunEngine relays its TCP through the bound
 * line and answers its DNS.
 */
class PerAppVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var engine: TunEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is handled even when nothing is running.
        if (intent?.action == ACTION_STOP) {
            stopVpn()
        } else if (engine == null) {
            startVpn()
        }
        // Not sticky: the service isn't restarted after the system kills it.
        return START_NOT_STICKY
    }

    private fun startVpn() {
        // With no active binding, or no interface from establish (for example without consent),
        // the service stops instead.
        val binding = AppStoreRepository.load(this).value.activeBinding() ?: return stopVpn()
        // The InetAddress overloads: the String ones need an Android-only JDK method.
        val pfd = Builder()
            .setSession(binding.appLabel)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(DNS_ADDRESS))
            .addAllowedApplication(binding.packageName)
            .establish() ?: return stopVpn()
        tun = pfd
        // The line is looked up at each new connection; null makes the engine answer RST.
        val lineProvider = { _: Int, _: Int, _: Int, _: Int ->
            val store = AppStoreRepository.store.value
            val lineId = store.activeBinding()?.lineId
            store.lines.firstOrNull { it.id == lineId }
        }
        // The engine's own sockets go through VpnService.protect.
        engine = TunEngine(FileInputStream(pfd.fileDescriptor), FileOutputStream(pfd.fileDescriptor), lineProvider) {
            protect(it)
        }.also { it.start() }
        // Set only after the engine has started, and the screens show it as running.
        AppStoreRepository.update { it.copy(vpnRunning = true) }
    }

    /**
     * The nulls make a repeat call, as from onDestroy after stopSelf, only write vpnRunning false
     * again.
     */
    private fun stopVpn() {
        engine?.stop()
        engine = null
        tun?.close()
        tun = null
        AppStoreRepository.update { it.copy(vpnRunning = false) }
        stopSelf()
    }

    override fun onRevoke() = stopVpn()

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.sk5.perapp.STOP"
        private const val TUN_ADDRESS = "10.8.0.2"
        private const val DNS_ADDRESS = "10.8.0.1"
    }
}
