package tech.solnovia.sdk

/**
 * The SDK's full version: the release version, then "+" and the build number.
 */
const val appVersionFull = "1.0.0+1"
