// Stand-in for the device's VPN facility, which Robolectric lacks: keeps the settings, gives a pipe as tun.
package com.zenlalin.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var builder: VpnService.Builder
    val settings = mutableListOf<String>()
    var tun: ParcelFileDescriptor? = null

    private fun keep(setting: String) = builder.also { settings += setting }

    @Implementation fun addAddress(address: String, prefixLength: Int) = keep("address $address/$prefixLength")
    @Implementation fun addRoute(address: String, prefixLength: Int) = keep("route $address/$prefixLength")
    @Implementation fun addDnsServer(address: String) = keep("dns $address")
    @Implementation fun addDisallowedApplication(packageName: String) = keep("disallowed $packageName")
    @Implementation fun setMtu(mtu: Int) = keep("mtu $mtu")
    /**
     * Never gives null here, unlike the platform, where establish returns null when the app is not
     * prepared.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { tun = it; established = this }

    companion object {
        var established: ShadowVpnServiceBuilder? = null
    }
}
