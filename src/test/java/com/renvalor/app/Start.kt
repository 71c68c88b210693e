/*
 * Reads one command per line from standard input and runs each as a step. A step is one of:
 * answering the pending permission request, pressing a button on the dialog last shown, creating
 * and adding a platform view, or calling a channel method with JSON arguments. After each step the
 * main looper is drained and anything new is printed: log entries, a newly shown dialog, started
 * activities and permission requests. Views added to or removed from the content root print as
 * they happen. pendingRequest, seenDialog and seenLogs carry state from step to step so that each
 * thing is reported once.
 */
package com.renvalor.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import kotlin.random.Random
import kotlin.system.exitProcess

/**
 * The start command: launches MainActivity under Robolectric and plays what is not the app's —
 * Android (the device's ANDROID_ID, the app's signing certificate), the user's answers to
 * permission requests and dialogs, and the Dart side — from lines read on standard input (see
 * README). It prints through the standard output saved before MainActivity silences System.out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Captured before the activity is created, which is when System.out gets silenced.
     */
    private val out = System.out
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Cleared once it is answered, so the same request cannot be answered twice.
     */
    private var pendingRequest: Intent? = null
    private var seenDialog: AlertDialog? = null
    /**
     * The number of log entries already printed, so each step prints only the ones that are new.
     */
    private var seenLogs = 0
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        setUpDevice(app)
        // A new 16-digit zero-padded hex ANDROID_ID each run: for example, 255 formats as
        // 00000000000000ff.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        val cert = javaClass.getResourceAsStream("/start-cert.der")!!.readBytes()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))

        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The activity is taken before create, so the field is set even if create crashes inside
        // step.
        activity = controller.get()
        step { controller.create() }
        val engine = activity.flutterEngine!!
        // This is set before start and resume, so the onResume sent to Dart gets printed.
        engine.dartExecutor.setDartSide { channel, call -> out.println("$channel ${call.method} <- ${call.arguments}") }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) = out.println("view added: ${describe(child)}")
            override fun onChildViewRemoved(parent: View, child: View) = out.println("view removed: ${describe(child)}")
        })
        step { controller.start().postCreate(null).resume().visible().windowFocusChanged(true) }

        for (line in generateSequence(::readLine)) {
            // Splitting with a limit of 3 keeps the JSON argument whole, spaces included: a line
            // such as `gromore_plugin initSdk {"appId": "x"}` gives the channel, the method, and
            // the JSON text.
            val words = line.trim().split(" ", limit = 3)
            when (words[0]) {
                "" -> continue
                "grant", "deny", "deny-always" -> step {
                    val request = pendingRequest ?: return@step out.println("no permission request to answer")
                    pendingRequest = null
                    answerPermissionRequest(activity, request, words[0])
                }
                "button" -> step { pressButton(words.drop(1).joinToString(" ")) }
                "view" -> step {
                    // For the line `view <type> <id> <json>`, the id is taken up to the first
                    // space and the rest is the JSON; with no JSON the creation params are null.
                    val view = engine.platformViewRegistry.createView(
                        activity, words[1], words[2].substringBefore(" ").toInt(), json(words[2].substringAfter(" ", ""))
                    )
                    // Adding the view to content makes the hierarchy listener print it.
                    content.addView(view.view)
                }
                else -> {
                    val channel = words[0]
                    val method = words.getOrElse(1) { "" }
                    // A reply can also arrive while step runs the looper, so this is checked only
                    // after the step ends.
                    var replied = false
                    val reply = object : MethodChannel.Result {
                        fun print(text: String) {
                            replied = true
                            out.println("$channel $method -> $text")
                        }

                        // Strings are quoted so they can be told apart from numbers, booleans and
                        // null.
                        override fun success(result: Any?) = print(if (result is String) "\"$result\"" else "$result")
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            print("error $errorCode: $errorMessage")
                        override fun notImplemented() = print("notImplemented")
                    }
                    step { engine.dartExecutor.callFromDart(channel, method, json(words.getOrElse(2) { "" }), reply) }
                    if (!replied) out.println("$channel $method -> no reply")
                }
            }
        }
        // Pausing, stopping and destroying at the end of input makes the pause lifecycle event
        // print too.
        step { controller.pause().stop().destroy() }
    }

    /** Runs one action, then the main looper's due and delayed tasks, and prints what came of it. */
    private fun step(action: () -> Unit) {
        try {
            action()
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        } catch (e: Throwable) {
            out.println("crash: $e")
        }
        // The app's log, a line an entry: enough to see what a stand-in was told or why a fallback answered.
        ShadowLog.getLogs().drop(seenLogs).forEach { out.println("log ${it.tag}: ${it.msg.lineSequence().first()}") }
        // The log count is saved even after a crash, so no entry is printed twice.
        seenLogs = ShadowLog.getLogs().size
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A dialog is reported once, and only while it is showing; it then becomes the one that
        // button presses act on.
        if (dialog != null && dialog !== seenDialog && dialog.isShowing) {
            seenDialog = dialog
            out.println("dialog: ${shadowOf(dialog).message} ${buttons(dialog).map { "[${it.text}]" }}")
        }
        // Every activity started during the step is drained and printed, and a permission request
        // becomes the pending one.
        for (intent in generateSequence { shadowOf(app).nextStartedActivity }) {
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                pendingRequest = intent
                out.println("permission request ${shadowOf(activity).lastRequestedPermission.requestCode}: ${permissionsOf(intent).joinToString()}")
            } else {
                out.println("activity started: ${intent.action} ${intent.data}")
            }
        }
    }

    private fun pressButton(text: String) {
        // Only the dialog last reported can be pressed, and text must match a visible button's
        // label exactly.
        val dialog = seenDialog ?: return out.println("no dialog on screen")
        val button = buttons(dialog).firstOrNull { it.text.toString() == text }
            ?: return out.println("no button $text")
        button.performClick()
    }

    private fun buttons(dialog: AlertDialog) =
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }

    /**
     * A view is named by its tag when it has one, otherwise by its class name.
     */
    private fun describe(view: View) = view.tag?.toString() ?: view.javaClass.simpleName

    /** Turns JSON text into the maps, lists and values that the Flutter codec would deliver. */
    private fun json(text: String): Any? = if (text.isBlank()) null else fromJson(JSONTokener(text).nextValue())

    /**
     * Objects become maps with keys in the order keys() gives them, arrays become lists, and JSON
     * null becomes null; numbers stay as the parser returns them.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val err = System.err
            // Running Start through JUnit gives run() its Robolectric environment, and the
            // failures' traces go to the saved error stream.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { err.println(it.trace) }
            // Robolectric's main thread never ends by itself.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
