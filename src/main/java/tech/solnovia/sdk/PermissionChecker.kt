/*
 * Answers whether the app holds given Android permissions by calling
 * ContextCompat.checkSelfPermission with the stored Context.
 */
package tech.solnovia.sdk

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionChecker(private val context: Context) {
    fun hasPermission(vararg permissions: String): Boolean {
        for (permission in permissions) {
            // Returns false at the first permission not granted. An empty argument list yields
            // true.
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    val hasLocationPermissions: Boolean
        get() = hasPermission(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)

    val hasWifiStatePermission: Boolean
        get() = hasPermission(ACCESS_WIFI_STATE)
}
