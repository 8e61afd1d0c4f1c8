/*
 * Holds a file-private lowercase string constant, usable only within this file.
 */
package tech.solnovia.sdk

private const val HUAWEI = "huawei"
