/*
 * Checks MainApplication's start. attachBaseContext runs a signature check that fails without its
 * native library. onCreate, run on an instance whose base context is set by reflection so the
 * check is skipped, starts analytics with UMENG_APPKEY and UMENG_CHANNEL from the manifest
 * meta-data. A blank or missing value falls back to a default.
 */
package com.renvalor.app

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** onCreate of a MainApplication that starts behind the signature check, as the runs do. */
    private fun createBehindTheCheck(metaData: Bundle?): List<String> {
        // Meta-data is read from the package's application info, so this is where the test values
        // go.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
        val application = MainApplication()
        // mBase is set directly so that onCreate has a context without going through
        // attachBaseContext.
        ReflectionHelpers.setField(application, "mBase", app.baseContext)
        // Clearing first keeps only this onCreate's UMConfigure entries.
        ShadowLog.clear()
        application.onCreate()
        return ShadowLog.getLogsForTag("UMConfigure").map { it.msg }
    }

    @Test
    fun signatureCheckRefusesWithoutItsLibrary() {
        assertThrows(UnsatisfiedLinkError::class.java) { MainApplication().attachBaseContext(app) }
    }

    @Test
    fun umengStartsWithTheManifestKeysOrTheDefaults() {
        val keys = Bundle().apply {
            putString("UMENG_APPKEY", "key1")
            putString("UMENG_CHANNEL", "store")
        }
        assertEquals("init appKey=key1 channel=store", createBehindTheCheck(keys).single { it.startsWith("init ") })
        // A blank key counts as missing, and the missing channel also gets its default.
        val blank = Bundle().apply { putString("UMENG_APPKEY", " ") }
        assertEquals(
            "init appKey=YOUR_UMENG_APPKEY channel=GooglePlay",
            createBehindTheCheck(blank).single { it.startsWith("init ") }
        )
    }
}
