/*
 * Hands out the Joda-Time DateServices, building a new instance on every call.
 */
@file:JvmName("AndroidDateServicesKt")

package tech.solnovia

fun getDateServices(): DateServices {
    return AndroidDateServices()
}
