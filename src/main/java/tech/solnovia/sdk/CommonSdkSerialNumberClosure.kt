/*
 * Callable returning the serial number that the given environment reports.
 */
package tech.solnovia.sdk

internal class CommonSdkSerialNumberClosure(private val environment: Environment) : () -> String {
    override operator fun invoke(): String {
        return environment.serialNumber()
    }
}
