/*
 * Checks MainActivity as the Dart side sees it. At launch it registers the five channels, silences
 * output, colours the status bar, sends lifecycle events and asks once for the dangerous
 * permissions. Per-call permission requests reply only after the user answers, and a permanent
 * denial shows a dialog leading to the app's settings. Also covered are the network check, the
 * crash and ANR hooks, and notImplemented for unknown methods.
 */
package com.renvalor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MainActivityTest : AppTest() {
    private val lifecycle = "com.renvalor.app/app_lifecycle"

    private fun requestPermission(name: String) = call(lifecycle, "requestSpecificPermission", mapOf("permissionName" to name))

    @Test
    fun launchRegistersThePluginsAndDiscardsOutput() {
        val written = ByteArrayOutputStream()
        // System.out is replaced before launch, so anything the app leaves writing to it would
        // show up in written.
        System.setOut(PrintStream(written))
        launch()
        println("lost")
        System.err.println("lost")
        // Nothing reached written or the test runner's err, so launch redirected both streams.
        assertEquals(0, written.size())
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // This is true only because setUpDevice gave the active network internet capability.
        assertEquals(true, call(lifecycle, "checkNetworkConnection").value)
        assertTrue(call("com.renvalor.app/device_info", "getDeviceId").value is String)
        assertEquals(true, call("com.renvalor.app/umeng_analytics", "pageStart", mapOf("pageName" to "p")).value)
        assertEquals(true, call("com.evvotec.app/api_security", "isDeviceSecure").value)
        // An empty appId answering status false shows that the ad plugin is registered at launch.
        assertEquals(false, (call("gromore_plugin", "initSdk", mapOf("appId" to "")).value as Map<*, *>)["status"])
    }

    @Test
    fun resumeAndPauseReachDart() {
        launch()
        // Only onResume has been sent so far, because pause has not yet happened.
        assertEquals(listOf(lifecycle to "onResume"), toDart.map { it.first to it.second.method })
        controller.pause()
        assertEquals(lifecycle to "onPause", toDart.last().let { it.first to it.second.method })
    }

    @Test
    fun firstLaunchAsksTheDangerousPermissionsNotGrantedOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        launch()
        val request = startedActivities().single()
        assertEquals(
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            permissionsOf(request).toList()
        )
        // The activity is destroyed and launched again in the same process, and the second launch
        // asks for nothing.
        controller.pause().stop().destroy()
        launch()
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun grantedPermissionAnswersTrueWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        // This drains the launch's request without answering it.
        startedActivities()
        assertEquals(true, requestPermission(Manifest.permission.ACCESS_FINE_LOCATION).value)
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun requestedPermissionAnswersTheUsersChoice() {
        launch()
        answer("deny")
        val granted = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        // The call waits for the user's answer before it replies.
        assertFalse(granted.replied)
        answer("grant")
        assertEquals(true, granted.value)

        val denied = requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        answer("deny")
        assertEquals(false, denied.value)
        // A plain denial, which can still be asked again, shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Denied but still askable: asked again.
        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(1, startedActivities().size)
    }

    @Test
    fun permissionDeniedForGoodLeadsToTheAppSettings() {
        launch()
        answer("deny")
        val first = requestPermission(Manifest.permission.READ_PHONE_STATE)
        // deny-always turns the rationale off, so the permission counts as denied for good.
        answer("deny-always")
        assertEquals(false, first.value)
        val afterDenial = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(afterDenial.isShowing)

        // Once a permission is denied for good, a new request starts no system dialog and answers
        // false right away.
        assertEquals(false, requestPermission(Manifest.permission.READ_PHONE_STATE).value)
        assertTrue(startedActivities().isEmpty())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog !== afterDenial && dialog.isShowing)
        // The app's own dialog names the denied permission.
        assertTrue(shadowOf(dialog).message.contains(Manifest.permission.READ_PHONE_STATE))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The positive button opens the details settings for this package.
        assertEquals("package:com.renvalor.app", settings.dataString)
    }

    @Test
    fun networkConnectionNeedsAnActiveNetworkWithInternet() {
        launch()
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertEquals(true, call(lifecycle, "checkNetworkConnection").value)
        // An active network without the internet capability counts as not connected.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(false, call(lifecycle, "checkNetworkConnection").value)
        // With no active default network, the check also fails.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        assertEquals(false, call(lifecycle, "checkNetworkConnection").value)
    }

    @Test
    fun crashAndAnrTests() {
        launch()
        // The crash hook's exception propagates out of call().
        assertThrows(RuntimeException::class.java) { call(lifecycle, "testCrashInJava") }
        val start = System.nanoTime()
        assertTrue(call(lifecycle, "testANR").replied)
        // testANR blocks the main thread for more than five seconds and still replies.
        assertTrue(System.nanoTime() - start > 5_000_000_000)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        launch()
        // Every registered channel answers an unknown method with notImplemented.
        for (channel in listOf(lifecycle, "com.renvalor.app/device_info", "com.renvalor.app/umeng_analytics", "com.evvotec.app/api_security", "gromore_plugin")) {
            assertTrue(channel, call(channel, "nosuchmethod").notImplemented)
        }
    }
}
