/*
 * Base for the Robolectric tests: launches MainActivity, records every call the app sends to Dart,
 * and sends calls from Dart with call(). Each call() and answer() runs the main looper before
 * returning, so replies and events posted to the main thread have already arrived. System.out and
 * System.err are saved when the test is built and restored after each test, because launching
 * MainActivity silences them.
 */
package com.renvalor.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity launched as the start launches it, its channels reached through the Dart side. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val out = System.out
    private val err = System.err
    val app: Application by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Set by launch(), and activity cannot be used before that.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /** Each call the app made to Dart: channel and call. */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    /**
     * replied stays false if the app never answers the call.
     */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            replied = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            replied = true
            notImplemented = true
        }
    }

    /**
     * Each test gets the platform's permission definitions and an active network with internet.
     */
    @Before
    fun setUpDevice() = setUpDevice(app)

    @After
    fun restoreOutput() {
        System.setOut(out)
        System.setErr(err)
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // The recorder is set between create and start, so the onResume sent on resume is
        // captured.
        activity.flutterEngine!!.dartExecutor.setDartSide { channel, call -> toDart += channel to call }
        controller.start().postCreate(null).resume().visible()
        idle()
        return activity
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.callFromDart(channel, method, arguments, reply)
        idle()
        return reply
    }

    /**
     * This also runs delayed tasks, moving the looper clock forward as needed.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

    /**
     * nextStartedActivity removes each intent it returns, so each call yields only the activities
     * started since the last one.
     */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The permission request now on screen, answered by the user. */
    fun answer(answer: String) {
        // Every started activity is drained here, and the call fails unless exactly one of them is
        // a permission request.
        val request = startedActivities().single { it.action == android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS }
        answerPermissionRequest(activity, request, answer)
        idle()
    }
}
