/*
 * Holds one shared DateServices, built once by getDateServices.
 */
@file:JvmName("CommonDateServicesKt")

package tech.solnovia

val dateServices = getDateServices()
