/*
 * Shows a Compose screen where the user types a VLESS key and starts or stops RichterVpnService.
 * Connect disables itself and asks VpnService.prepare whether consent is needed. If it is, the
 * service starts only after the system dialog returns RESULT_OK; otherwise it starts at once. A
 * coroutine then re-enables the button through enableButtonAfterDelay. Disconnect sends
 * ACTION_STOP to the same service.
 */
package com.zenlalin.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each start copies this base intent through Intent(service), so an extra or action set
        // for one start never leaks into the next.
        val service = Intent(this, RichterVpnService::class.java)
        setContent {
            val vlessKey = remember { mutableStateOf("") }
            val isButtonEnabled = remember { mutableStateOf(true) }
            val scope = rememberCoroutineScope()
            // The key is read when connect runs, not when the lambda is built, so the consent
            // callback sends whatever the field holds once the dialog returns.
            val connect = { startService(Intent(service).putExtra("vless_key", vlessKey.value)) }
            val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // On any other result code nothing is started.
                if (it.resultCode == RESULT_OK) connect()
            }
            Column {
                TextField(vlessKey.value, { vlessKey.value = it }, label = { Text("Ключ VLESS") })
                Button(onClick = {
                    isButtonEnabled.value = false
                    VpnService.prepare(this@MainActivity)?.let { consent.launch(it) } ?: connect()
                    scope.launch { enableButtonAfterDelay(isButtonEnabled) }
                }, enabled = isButtonEnabled.value) { Text("Подключить") }
                // Stopping goes through startService with an action instead of stopService, so the
                // running service gets the request in its own command handling.
                Button({ startService(Intent(service).setAction(RichterVpnService.ACTION_STOP)) }) { Text("Отключить") }
            }
        }
    }
}
