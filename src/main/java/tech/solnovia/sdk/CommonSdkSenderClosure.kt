package tech.solnovia.sdk

internal class CommonSdkSenderClosure(private val receiver: ServerTimeEstimator) : (Long) -> Long {
    /**
     * Maps a local timestamp to server time through the estimator.
     */
    override operator fun invoke(time: Long): Long {
        return receiver.convertToServerTime(time)
    }
}
