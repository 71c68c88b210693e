package com.renvalor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The system's permission dialog: the user's answer to a request (the intent that
 * Activity.requestPermissions starts) reaches the activity as it does on a device. "deny" leaves
 * the permissions to be asked again (a rationale shows), "deny-always" does not, "grant" grants them.
 */
fun answerPermissionRequest(activity: Activity, request: Intent, answer: String) {
    val app = activity.application
    val permissions = permissionsOf(request)
    if (answer == "grant") {
        shadowOf(app).grantPermissions(*permissions)
    } else {
        // The rationale flag lets the app tell a refusal it may ask again from a final one.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, answer == "deny") }
    }
    // Every permission gets the same result; partial grants are not modelled.
    val result = if (answer == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Sent back against the request intent, with names and results in the extras the platform
    // uses.
    shadowOf(activity).receiveResult(
        request, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
    )
}

/**
 * Throws if the intent carries no permission names, such as one that is not a permission request.
 */
fun permissionsOf(request: Intent): Array<String> = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!

/**
 * What a device has and Robolectric lacks, for the start and the tests: the platform's definitions
 * of the permissions that the app asks for, and an active network that reaches the internet.
 */
fun setUpDevice(app: Application) {
    // Protection levels decide which permissions need a runtime request; normal ones are granted
    // without asking.
    val platformPermissions = mapOf(
        Manifest.permission.INTERNET to PermissionInfo.PROTECTION_NORMAL,
        Manifest.permission.ACCESS_NETWORK_STATE to PermissionInfo.PROTECTION_NORMAL,
        Manifest.permission.ACCESS_FINE_LOCATION to PermissionInfo.PROTECTION_DANGEROUS,
        Manifest.permission.ACCESS_COARSE_LOCATION to PermissionInfo.PROTECTION_DANGEROUS,
        Manifest.permission.READ_PHONE_STATE to PermissionInfo.PROTECTION_DANGEROUS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE to PermissionInfo.PROTECTION_DANGEROUS,
        Manifest.permission.READ_EXTERNAL_STORAGE to PermissionInfo.PROTECTION_DANGEROUS,
    )
    platformPermissions.forEach { (name, protection) ->
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            this.name = name
            // Declared by the platform package, as real platform permissions are.
            packageName = "android"
            protectionLevel = protection
        })
    }
    val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Marks the active network as internet-capable; without this, checkNetworkConnection answers
    // false.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}
