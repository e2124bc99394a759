/*
 * Hosts the Compose UI around one MainViewModel and links it to the system VPN consent screen. The
 * UI's start request launches the consent Intent, and an approved result calls back into the view
 * model to start the service.
 */
package com.sk5.perapp

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.sk5.perapp.ui.MainViewModel
import com.sk5.perapp.ui.screens.AppNav

class MainActivity : ComponentActivity() {
    private lateinit var vm: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built directly rather than through a ViewModelProvider, so each onCreate makes a fresh
        // view model, and its constructor reloads the store from disk.
        vm = MainViewModel(application)
        setContent {
            MaterialTheme {
                // Asked only when VpnService.prepare gives the consent dialog's Intent.
                AppNav(vm) { startActivityForResult(VpnService.prepare(this), REQUEST_VPN) }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After consent, VpnService.prepare returns null, so startVpnIfPossible goes straight to
        // starting the service; the empty callback means a consent that is still missing is not
        // asked for again. A cancelled dialog does nothing.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) vm.startVpnIfPossible {}
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
