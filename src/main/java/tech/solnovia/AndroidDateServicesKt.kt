@file:JvmName("AndroidDateServicesKt")

package tech.solnovia

/**
 * Android implementation used by the shared dateServices value.
 */
actual fun getDateServices(): DateServices {
    return AndroidDateServices()
}
