/*
 * Exposes two device facts to Dart over a method channel: the Settings.Secure ANDROID_ID and a
 * SHA-256 fingerprint of the app's first signing signature. When the engine attaches the plugin,
 * it stores the application context that both lookups later read. A lookup that fails or finds
 * nothing is reported to Dart as an empty string, not as an error, so the Dart side must treat ""
 * as unknown.
 */
package com.renvalor.app

import android.content.Context
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.security.MessageDigest

class DeviceInfoPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.renvalor.app/device_info")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getDeviceId" -> {
                try {
                    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    // ANDROID_ID can come back null; it is turned into an empty string so Dart
                    // receives a String in every case.
                    result.success(id ?: "")
                } catch (e: Exception) {
                    result.success("")
                }
            }
            "getSignatureHash" -> {
                try {
                    result.success(computeSignatureHash())
                } catch (e: Exception) {
                    result.success("")
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Hashes the bytes of the first signature only, so any further signers are ignored; an absent
     * or empty signature array, or any exception, gives an empty string.
     */
    private fun computeSignatureHash(): String {
        return try {
            val info = context.packageManager.getPackageInfo(
                context.packageName, android.content.pm.PackageManager.GET_SIGNATURES
            )
            val sigs = info.signatures
            if (sigs != null && sigs.isNotEmpty()) {
                val sig = sigs[0]
                val digest = MessageDigest.getInstance("SHA-256")
                val hashBytes = digest.digest(sig.toByteArray())
                // Each byte becomes two uppercase hex digits and the pairs are joined by colons,
                // e.g. bytes 0x0A and 0xFF give "0A:FF"; the 32-byte SHA-256 digest therefore
                // yields 95 characters.
                hashBytes.joinToString(":") { String.format("%02X", it) }
            } else ""
        } catch (e: Exception) { "" }
    }
}
