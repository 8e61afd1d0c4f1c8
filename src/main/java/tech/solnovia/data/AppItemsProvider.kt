package tech.solnovia.data

import android.content.Context
import android.content.pm.PackageManager

import co.touchlab.kermit.KLogging

import tech.solnovia.dto.AppItem

class AppItemsProvider(context: Context) {
    companion object : KLogging()

    private val pm: PackageManager = context.packageManager

    fun getAppItems(): Set<AppItem> {
        // Flags 0 asks for no extra metadata; adId and permissions are left empty here, and items
        // equal in every field collapse into one entry of the set.
        return pm.getInstalledApplications(0).map {
            AppItem(
                adId = "",
                packageName = it.packageName,
                flags = it.flags,
                permissions = emptyList(),
                enabled = it.enabled,
                category = it.category,
                name = it.name,
            )
        }.toSet()
    }
}
