package tech.solnovia.sdk

/**
 * Invoking this always throws NotImplementedError.
 */
internal object CommonSdkSessionObjectCheckerCheckClosure1x1x1 : () -> Nothing {
    override operator fun invoke(): Nothing {
        TODO("Not yet implemented")
    }
}
