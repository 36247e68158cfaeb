/*
 * Puts DeviceIdentity.PLACEHOLDER_MAC into the bluetooth_address secure setting and a real address
 * on the shadow adapter. It checks that bluetoothMac skips the placeholder and returns the
 * adapter's address.
 */
package io.github.lantevik.carptocar.util

import android.bluetooth.BluetoothManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    @Test
    fun placeholderInTheSecureSettingFallsThroughToTheAdapter() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        DeviceIdentity.setOverride(ctx, "")
        Settings.Secure.putString(ctx.contentResolver, "bluetooth_address", DeviceIdentity.PLACEHOLDER_MAC)
        shadowOf(ctx.getSystemService(BluetoothManager::class.java)!!.adapter).setAddress("aa:bb:cc:dd:ee:ff")
        // The lower-case adapter address comes back in upper case.
        assertEquals("AA:BB:CC:DD:EE:FF", DeviceIdentity.bluetoothMac(ctx, forceRetry = true))
    }
}
