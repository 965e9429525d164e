/*
 * Runs a foreground VPN service that turns a VLESS link into a JSON config for the native xray
 * engine and hands the engine the tunnel's file descriptor. onStartCommand either stops the
 * service or posts the ongoing notification and launches startXray on an IO scope. startXray
 * parses the link, writes config.json into app storage, establishes a tunnel for all IPv4 traffic
 * except this app's own, and blocks in runXray until the engine returns. vpnInterface is shared
 * between that coroutine and closeVpn under the service instance's lock, so a stop or a newer
 * start can take over or close the tunnel.
 */
package com.zenlalin.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URLDecoder

class RichterVpnService : VpnService() {

    /**
     * Tunnel of the latest start; it is read and replaced only while holding the instance lock,
     * which closeVpn also takes.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * SupervisorJob keeps one failed start from cancelling its siblings; closeVpn cancels the
     * whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        const val ACTION_STOP = "com.zenlalin.vpn.STOP"
        // Both libraries load once, when the class is first used; a load failure is only logged.
        init {
            try {
                System.loadLibrary("xray")
                System.loadLibrary("richtervpn")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("VPN_SERVICE", "Library load failed", e)
            }
        }
    }
/**
 * Blocks until the engine stops; it takes the config file path and the tunnel descriptor, and its
 * result is ignored.
 */
private external fun runXray(configPath: String, tunFd: Int): Int

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop tears everything down and asks not to be restarted after a process kill.
        if (intent?.action == ACTION_STOP) {
            closeVpn()
            return START_NOT_STICKY
        }
        // A missing extra becomes the empty string, which startXray treats as nothing to do.
        val vlessKey = intent?.getStringExtra("vless_key") ?: ""
        // Promotes the service at once, before the slower parsing and tunnel setup run on the IO
        // scope.
        startForeground(1, createNotification())
        serviceScope.launch { startXray(vlessKey) }
        // After a kill the system may restart the service with a null intent, which yields an
        // empty key.
        return START_STICKY
    }
    private fun createNotification(): Notification {
        val channelId = "vpn_channel"
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Richter VPN", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("RichterVPN")
            .setContentText("Защищенное соединение активно")
            .setSmallIcon(R.drawable.app_logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    // Escapes a value so it cannot break out of a JSON string literal
    private fun String.escapeJson(): String = replace("\\", "\\\\").replace("\"", "\\\"")

 private suspend fun startXray(vlessKey: String) {
    withContext(Dispatchers.IO) {
        if (vlessKey.isEmpty()) return@withContext
        val configJson = try {
            val cleanKey = vlessKey.trim().replace("\n", "").replace("\r", "")
            val mainPart = cleanKey.substringAfter("://").substringBefore("?")
            val uuid = mainPart.substringBefore("@")
            val afterAt = mainPart.substringAfter("@")
            val address = afterAt.substringBefore(":")
            val port = afterAt.substringAfter(":").toInt()
            val params = cleanKey.substringAfter("?", "").substringBefore("#")
            // A pair without exactly one '=' maps to the empty key; for a repeated key the last
            // value wins.
            val p = params.split("&").associate {
                it.split("=").let { l -> if (l.size == 2) l[0] to URLDecoder.decode(l[1], "UTF-8") else "" to "" }
            }
            // Absent parameters fall back to defaults; an empty flow, public key or short id is
            // written as an empty string.
            val sni = p["sni"] ?: "www.sony.com"
            val pbk = p["pbk"] ?: ""
            val sid = p["sid"] ?: ""
            val fp = p["fp"] ?: "chrome"
            val flow = p["flow"] ?: ""
            // ПОЛНЫЙ ШАБЛОН ДЛЯ STEALTH VLESS REALITY
            """
            {
              "log": { "loglevel": "warning" },
              "inbounds": [{
                "tag": "socks-in",
                "port": 10808,
                "listen": "127.0.0.1",
                "protocol": "socks",
                "settings": { "udp": true }
              }],
              "outbounds": [{
                "protocol": "vless",
                "settings": {
                  "vnext": [{
                    "address": "${address.escapeJson()}",
                    "port": $port,
                    "users": [{"id": "${uuid.escapeJson()}", "encryption": "none", "flow": "${flow.escapeJson()}"}]
                  }]
                },
                "streamSettings": {
                  "network": "tcp",
                  "security": "reality",
                  "realitySettings": {
                    "serverName": "${sni.escapeJson()}",
                    "fingerprint": "${fp.escapeJson()}",
                    "publicKey": "${pbk.escapeJson()}",
                    "shortId": "${sid.escapeJson()}",
                    "spiderX": "/"
                  }
                }
              }]
            }
            """.trimIndent()
        } catch (e: Exception) {
            Log.e("VPN_SERVICE", "Key parsing failed", e)
            return@withContext
        }
        // Overwritten on each start; runXray reads it by path.
        val configFile = File(filesDir, "config.json")
        configFile.writeText(configJson)
        val builder = Builder()
            .setSession("Richter VPN")
            .addAddress("10.0.0.2", 24)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
            .setMtu(1500)
            .addDisallowedApplication(packageName)
        try {
            // If establish returns null, vpnInterface becomes null, the fd lookup yields null and
            // the coroutine returns.
            val tun = builder.establish()
            val tunFd = synchronized(this@RichterVpnService) {
                // An earlier start's tunnel is replaced; a stop during establish cancelled this job.
                vpnInterface?.close()
                vpnInterface = tun
                if (!isActive) closeVpn()
                vpnInterface?.fd
            } ?: return@withContext
            // Runs on this IO thread for the engine's whole lifetime.
            runXray(configFile.absolutePath, tunFd)
            // The engine has exited: close its tunnel unless a stop or a newer start took it.
            synchronized(this@RichterVpnService) { if (vpnInterface === tun) closeVpn() }
        } catch (e: Exception) {
            Log.e("VPN_SERVICE", "VPN establish failed", e)
        }
    }
}

    /**
     * Uses the same instance lock as startXray's synchronized blocks; calling it again finds a
     * null interface and only repeats the stop calls.
     */
    @Synchronized
    private fun closeVpn() {
        try {
            vpnInterface?.close()
            vpnInterface = null
            // Cancelling the scope cancels every running start coroutine, which the isActive check
            // inside startXray then sees.
            serviceScope.cancel()
        } catch (e: Exception) {}
        // Passing true also removes the ongoing notification.
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // Runs on every destroy, including the one that follows closeVpn's own stopSelf.
        closeVpn()
        super.onDestroy()
    }   
}
