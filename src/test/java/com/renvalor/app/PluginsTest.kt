/*
 * Exercises the device_info, umeng_analytics and api_security channels after launch. The tests
 * change ANDROID_ID and the package's signatures between calls, and the answers follow those
 * changes. Analytics calls are checked through the MobclickAgent log entries they leave.
 * api_security is checked in the state where its native library is missing and its fallbacks
 * answer.
 */
package com.renvalor.app

import android.content.pm.Signature
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** device_info, umeng_analytics and api_security, reached over their channels. */
class PluginsTest : AppTest() {
    private val deviceInfo = "com.renvalor.app/device_info"
    private val umeng = "com.renvalor.app/umeng_analytics"
    private val apiSecurity = "com.evvotec.app/api_security"
    /**
     * Without its native library, api_security answers getConfigUrl with this value, and
     * getConfigUrls with a list holding only this value.
     */
    private val backupUrl = "https://backup-env.appconfig.example/version.json"

    private fun signWith(vararg signatures: Signature) {
        // This replaces the package's signing certificates that the hash is computed from.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(*signatures)
    }

    @Test
    fun deviceIdIsAndroidIdOrEmpty() {
        launch()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertEquals("0123456789abcdef", call(deviceInfo, "getDeviceId").value)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        // A null ANDROID_ID gives an empty string, not null.
        assertEquals("", call(deviceInfo, "getDeviceId").value)
    }

    @Test
    fun signatureHashIsSha256OfTheFirstSignerOrEmpty() {
        launch()
        // With no signatures the hash is empty.
        assertEquals("", call(deviceInfo, "getSignatureHash").value)
        // There are two signers, but the expected hash is taken from the first one only, as
        // uppercase hex bytes joined by colons.
        signWith(Signature(byteArrayOf(0x0A, 0xFF.toByte())), Signature(byteArrayOf(1)))
        assertEquals(
            "42:8F:6D:7E:89:A1:B3:45:22:1F:88:DB:8A:F7:43:89:65:37:30:F0:48:72:4E:0D:AB:EC:E6:99:90:D6:B7:BE",
            call(deviceInfo, "getSignatureHash").value
        )
    }

    @Test
    fun umengCallsReachMobclickAgent() {
        launch()
        ShadowLog.clear()
        assertEquals(true, call(umeng, "pageStart", mapOf("pageName" to "home")).value)
        assertEquals(true, call(umeng, "trackEvent", mapOf("eventId" to "buy", "properties" to mapOf("item" to "pen"))).value)
        assertEquals(true, call(umeng, "trackEvent", mapOf("eventId" to "open")).value)
        assertEquals(true, call(umeng, "pageEnd", mapOf("pageName" to "home")).value)
        // The order of the entries matches the order of the calls, and a trackEvent without
        // properties logs onEvent instead of onEventObject.
        assertEquals(
            listOf("onPageStart home", "onEventObject buy {item=pen}", "onEvent open", "onPageEnd home"),
            ShadowLog.getLogsForTag("MobclickAgent").map { it.msg }
        )
    }

    @Test
    fun apiSecurityFallsBackWithoutItsNativeLibrary() {
        launch()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        signWith(Signature(byteArrayOf(1)))
        assertEquals(backupUrl, call(apiSecurity, "getConfigUrl").value)
        assertEquals(listOf(backupUrl), call(apiSecurity, "getConfigUrls").value)
        assertEquals("0123456789abcdef", call(apiSecurity, "getDeviceId").value)
        // Even with a signature present, api_security's fallback answers an empty hash, unlike
        // device_info.
        assertEquals("", call(apiSecurity, "getSignatureHash").value)
        assertEquals(true, call(apiSecurity, "isDeviceSecure").value)
    }
}
