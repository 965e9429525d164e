/*
 * Drives the Compose screen through its semantics tree under Robolectric, then starts
 * RichterVpnService with the intent the activity issued. Each test checks one or more results: the
 * written config.json, the builder settings and tun kept by ShadowVpnServiceBuilder, the
 * foreground notification, or the service stopping itself. The start helper blocks until the
 * service's coroutines either bring the tunnel up or finish, so the checks see a settled state.
 */
package com.zenlalin.vpn

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RichterVpnTest {
    /**
     * Filled by the callback installed in init as soon as Compose creates its root view.
     */
    private lateinit var screen: ViewRootForTest

    /**
     * Kotlin runs init blocks and property initializers in textual order, so this must stay above
     * controller. Otherwise the activity's view would exist before the callback is set, and screen
     * would stay uninitialized. A null prepare result means consent is already granted, so Connect
     * starts the service directly.
     */
    init {
        ViewRootForTest.onViewCreatedCallback = { screen = it }
        ShadowVpnService.setPrepareResult(null)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = shadowOf(controller.get())
    private val config = File(controller.get().filesDir, "config.json")

    // Leaves no frame pending for the next test.
    @After
    fun close() {
        controller.destroy()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }

    private fun node(text: String): SemanticsNode {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        // A node matches only when its Text list prints exactly as one item, for example
        // "[Подключить]". first throws if no node matches.
        return screen.semanticsOwner.getAllSemanticsNodes(true).first { "${it.config.getOrNull(SemanticsProperties.Text)}" == "[$text]" }
    }

    /**
     * Invokes the click action directly rather than simulating a touch. The !! fails the test if
     * the node has no click action.
     */
    private fun tap(text: String) = node(text).config[SemanticsActions.OnClick].action!!()

    private fun connect(key: String): Intent? {
        node("Ключ VLESS").config[SemanticsActions.SetText].action!!(AnnotatedString(key))
        tap("Подключить")
        // Returns and consumes the next service intent the activity started, or null if none was
        // started.
        return activity.nextStartedService
    }

    /**
     * serviceScope is private, so it is read by reflection. The children of its job are the
     * coroutines still running.
     */
    private fun jobs(service: RichterVpnService) = ReflectionHelpers.getField<CoroutineScope>(service, "serviceScope").coroutineContext.job.children

    // Waits until the tunnel is up or the connect job has ended.
    private fun start(intent: Intent?) = Robolectric.buildService(RichterVpnService::class.java, intent).also {
        it.create().startCommand(0, 1)
        // There is no timeout: a job that neither ends nor sets vpnInterface hangs the test.
        while (jobs(it.get()).any() && ReflectionHelpers.getField<Any?>(it.get(), "vpnInterface") == null) Thread.sleep(10)
    }

    @Test
    fun connectAsksConsentThenHandsConfigAndTunToEngine() {
        // A non-null prepare result makes Connect launch the consent activity instead of starting
        // the service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // "fp=x=y" and "junk" are ignored, so fp and flow take their defaults.
        connect("vless://u\"1@vpn.example.org:8443?sni=sni.example&fp=x=y&junk&pbk=a%2Bb%22c&sid=x%5Cy")
        // Returning RESULT_OK runs the activity's connect, which starts the service captured on
        // the next line.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val service = start(activity.nextStartedService)
        with(shadowOf(service.get()).lastForegroundNotification) {
            assertEquals(listOf(R.drawable.app_logo, "RichterVPN", "Защищенное соединение активно"),
                listOf(smallIcon.resId, extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT)))
        }
        val outbound = JSONObject(config.readText()).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("""{"vnext":[{"address":"vpn.example.org","port":8443,"users":[{"id":"u\"1","encryption":"none","flow":""}]}]}""",
            "${outbound["settings"]}")
        // pbk a%2Bb%22c decodes to a+b"c and sid x%5Cy decodes to x\y, which JSON writes as
        // "x\\y". spiderX "/" is written as "\/" by org.json.
        assertEquals("""{"serverName":"sni.example","fingerprint":"chrome","publicKey":"a+b\"c","shortId":"x\\y","spiderX":"\/"}""",
            "${outbound.getJSONObject("streamSettings")["realitySettings"]}")
        // The settings are listed in the order the service called the builder.
        assertEquals("[address 10.0.0.2/24, dns 1.1.1.1, route 0.0.0.0/0, mtu 1500, disallowed com.zenlalin.vpn]",
            "${ShadowVpnServiceBuilder.established!!.settings}")
        // The engine ends with its tun, and the service then stops.
        ShadowVpnServiceBuilder.established!!.tun!!.close()
        while (jobs(service.get()).any()) Thread.sleep(10)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun badKeysWriteNoConfig() {
        // established lives in a companion object, so it is cleared here to show whether this test
        // establishes a tun.
        ShadowVpnServiceBuilder.established = null
        // "port" is not a number, so parsing fails. Notification id 1 is still posted, so the
        // service goes foreground before it parses the key.
        assertEquals(1, shadowOf(start(connect("vless://id@host:port")).get()).lastForegroundNotificationId)
        assertTrue(ShadowLog.getLogsForTag("VPN_SERVICE").any { it.msg == "Key parsing failed" })
        start(Intent().putExtra("vless_key", ""))
        assertFalse(config.exists())
        assertNull(ShadowVpnServiceBuilder.established)
    }

    @Test
    fun disconnectClosesTunnelAndNotification() {
        val service = start(connect("vless://id@host:443"))
        val tun = ShadowVpnServiceBuilder.established!!.tun!!
        tap("Отключить")
        // The stop intent is delivered to the same running service as startId 2.
        val stopped = shadowOf(service.withIntent(activity.nextStartedService).startCommand(0, 2).get())
        // An invalid descriptor shows the service closed its tun.
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(stopped.isForegroundStopped && stopped.notificationShouldRemoved && stopped.isStoppedBySelf)
    }

    @Test
    fun connectIsEnabledAgainAfterTwoSecondsUnlessCancelled() = runBlocking {
        connect("vless://id@host:443")
        assertTrue(SemanticsProperties.Disabled in node("Подключить").config)
        Thread.sleep(2500)
        assertFalse(SemanticsProperties.Disabled in node("Подключить").config)
        val isButtonEnabled = mutableStateOf(false)
        // The 500 ms timeout cancels the call before the flag is set, so it stays false.
        withTimeoutOrNull(500) { enableButtonAfterDelay(isButtonEnabled) }
        assertFalse(isButtonEnabled.value)
    }
}
