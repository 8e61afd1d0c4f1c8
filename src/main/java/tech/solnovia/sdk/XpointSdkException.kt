/*
 * Unchecked SDK failure with a nullable message, left open so subclasses can extend it.
 */
package tech.solnovia.sdk

open class XpointSdkException(message: String?) : RuntimeException(message)
