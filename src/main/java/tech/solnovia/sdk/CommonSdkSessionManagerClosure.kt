package tech.solnovia.sdk

internal class CommonSdkSessionManagerClosure(private val receiver: Environment) : () -> String {
    /**
     * Supplies the environment's serial number on each call.
     */
    override operator fun invoke(): String {
        return receiver.serialNumber()
    }
}
